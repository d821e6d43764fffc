package yo.app.view.ads

import me.AppWindowBase
import rs.core.event.Signal

class RewardedVideoOwner(appWindow: AppWindowBase) {
    var onAdLoaded = Signal()
    var onAdLoadError = Signal()
    var onRewarded = Signal()
    var onAdClosed = Signal()

    /**
     * Reports loaded and rewarded while showAd does nothing and no signal is ever dispatched, so
     * listeners waiting on them never fire.
     */
    fun isLoaded(): Boolean {
        return true
    }

    fun isRewarded(): Boolean {
        return true
    }

    fun isLoading(): Boolean {
        return false
    }

    fun load() {
    }

    fun showAd() {
    }

    fun dispose() {
    }

    fun pause() {
    }

    fun resume() {

    }
}
