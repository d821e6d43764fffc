/*
 * Handles the rewarded-video finish event. It unsubscribes itself from the controller's view model
 * first, passes the result to the fragment's view model, then disposes the controller and clears
 * the fragment's reference to it. Any other event type throws ClassCastException in onEvent.
 */
package app.landscape.card

import ads.RewardedVideoController
import rs.core.event.EventListener
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class FinishEventListener internal constructor(
    private val dialog: RewardedVideoController,
    private val fragment: LandscapeCardFragment
): EventListener<Any?> {
    fun onFinish(e: RewardedVideoWithFallbackViewModel.FinishEvent) {
        dialog.viewModel.onFinish.removeListener(this)
        fragment.viewModel.onRewardedVideoResult(e.result)
        dialog.dispose()
        fragment.rewardedVideoController = null
    }

    override fun onEvent(e: Any?) {
        onFinish(e as RewardedVideoWithFallbackViewModel.FinishEvent)
    }
}
