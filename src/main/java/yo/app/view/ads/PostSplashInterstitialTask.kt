package yo.app.view.ads

import me.AppWindowBase
import rs.core.task.Task

class PostSplashInterstitialTask(appWindow: AppWindowBase) : Task() {
    var timeoutMs: Long = 0
    override fun doStart() {
        done()
    }

    /**
     * Runs the callback at once, as though the ad had been shown and closed.
     */
    fun showAd(onPostSplashInterstitialClosed: Runnable) {
        onPostSplashInterstitialClosed.run()
    }

    /**
     * Always false: no ad network fills it, so doStart finishes the task at once.
     */
    val isAdLoaded: Boolean
        get() = false

}
