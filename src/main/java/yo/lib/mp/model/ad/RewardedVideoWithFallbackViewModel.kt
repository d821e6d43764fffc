package yo.lib.mp.model.ad

import rs.core.event.Event
import rs.core.event.EventDispatcher

/**
 * A rewarded video offer. When no video can be shown it falls back to the no-fill result, which
 * grants nothing. It finishes once: onFinish gets the result.
 */
class RewardedVideoWithFallbackViewModel {
    val onFinish = EventDispatcher<FinishEvent>()
    private var finished = false

    fun finish(result: RewardedVideoResult) {
        // Later calls are dropped, so listeners get only the first result.
        if (finished) return
        // Set before dispatch, so a listener that calls finish() again returns at once instead of
        // dispatching twice.
        finished = true
        onFinish.dispatch(FinishEvent(result))
    }

    class FinishEvent(val result: RewardedVideoResult) : Event("finish")
}
