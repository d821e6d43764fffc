package yo.app.view.ads

import me.AppWindowBase
import rs.core.task.Task

class PostSplashInterstitialTask(appWindow: AppWindowBase) : Task() {
    var timeoutMs: Long = 0
    override fun doStart() {

    }

    /**
     * Runs the callback at once, as though the ad had been shown and closed.
     */
    fun showAd(onPostSplashInterstitialClosed: Runnable) {
        onPostSplashInterstitialClosed.run()
    }

    /**
     * Always false, and doStart never finishes the task.
     */
    val isAdLoaded: Boolean
        get() = false

}
