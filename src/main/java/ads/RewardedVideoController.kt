package ads

import me.AppWindowBase
import yo.app.view.ads.RewardedVideoOwner
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * Plays a rewarded video from its own RewardedVideoOwner and reports the end to viewModel.onFinish.
 * The ad network is a stand-in that never fills, so the owner has no video and start() finishes at
 * once with the no-fill result (5), which grants nothing.
 */
class RewardedVideoController(win: AppWindowBase) {
    val viewModel = RewardedVideoWithFallbackViewModel()
    private val owner = RewardedVideoOwner(win)
    /**
     * Reads isRewarded when the ad closes: a close after the reward reports REWARDED, an earlier
     * close reports CLOSED_EARLY.
     */
    private val onClosed = {
        val id = if (owner.isRewarded()) RewardedVideoResult.REWARDED else RewardedVideoResult.CLOSED_EARLY
        viewModel.finish(RewardedVideoResult(id))
    }

    fun start() {
        // With nothing loaded, no ad is shown and no listener is added, so the view model finishes
        // synchronously.
        if (!owner.isLoaded()) {
            viewModel.finish(RewardedVideoResult(RewardedVideoResult.NO_FILL))
            return
        }
        // Added once, so a second close cannot finish the view model twice.
        owner.onAdClosed.addOnce(onClosed)
        owner.showAd()
    }

    fun dispose() {
        // Detaches the close listener before the owner is disposed.
        owner.onAdClosed.remove(onClosed)
        owner.dispose()
    }
}
