package host

/** Process state of the Android host. The process is not torn down under a live window here. */
class HostState {
    /**
     * Always false, so callers never take the shutdown path.
     */
    fun isShuttingDown(): Boolean = false

    companion object {
        @JvmField
        val instance = HostState()
    }
}
