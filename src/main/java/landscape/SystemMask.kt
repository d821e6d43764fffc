package landscape

/** The texture handle a host may use as the system (wallpaper) mask; 0 = none. */
class SystemMask {
    /**
     * 0 means no mask; setTexture(0) clears it.
     */
    var handle = 0
        private set

    fun setTexture(handle: Int) {
        this.handle = handle
    }
}
