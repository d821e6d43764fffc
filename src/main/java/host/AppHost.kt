package host

import platform.Threads

object AppHost {
    /** Runs an action that shows UI later on the main thread. */
    fun async(action: Runnable) = Threads.getMainThread().post(action)
}
