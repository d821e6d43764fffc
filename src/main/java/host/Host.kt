package host

import platform.Threads

/** The Android host: what failed to load at start, and its main thread. */
class Host private constructor() {
    fun getMainThreadController() = Threads.getMainThread()

    companion object {
        // One shared instance; the load flags live on the companion, not on it.
        private val instance = Host()

        /** The native library failed to load. */
        var rslibLoadError = false

        /** The app's resources failed to load: the reason. */
        var resourceError: String? = null

        @JvmStatic
        fun getInstance() = instance
    }
}
