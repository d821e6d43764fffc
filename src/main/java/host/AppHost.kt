package host

import platform.Threads
import yo.lib.mp.model.YoModel

object AppHost {
    /** Runs an action that shows UI later on the main thread. */
    fun async(action: Runnable) = Threads.getMainThread().post(action)

    fun model() = YoModel
}
