package loading

/** Told when landscapes requested by id have loaded (or failed). */
fun interface LandscapeLoadCallback {
    /**
     * success is false when loading failed.
     */
    fun onLoaded(success: Boolean)
}
