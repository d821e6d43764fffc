package yo.app.view.ads

import me.AppWindowBase
import rs.core.event.Signal

class RewardedVideoOwner(appWindow: AppWindowBase) {
    var onAdLoaded = Signal()
    var onAdLoadError = Signal()
    var onRewarded = Signal()
    var onAdClosed = Signal()

    /**
     * No ad network fills it: it is neither loaded nor rewarded, showAd does nothing and no signal is
     * ever dispatched.
     */
    fun isLoaded(): Boolean {
        return false
    }

    fun isRewarded(): Boolean {
        return false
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
