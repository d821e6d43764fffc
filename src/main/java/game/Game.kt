package game

import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.Container

/**
 * A mini-game shown over the landscape. It runs from start() until stop(), which the game calls
 * when it ends and GameController calls to end it early; then the finish signal fires.
 */
open class Game : Container() {
    private val finishSignal = EventDispatcher<Any?>()
    private var finished = false

    var isStopped = true
        private set

    fun getFinishSignal(): EventDispatcher<Any?> = finishSignal

    fun start() {
        // A game runs once; calling start after stop throws.
        check(!finished) { "a finished game cannot restart" }
        isStopped = false
        doStart()
    }

    fun stop() {
        // A second stop, or a stop before start, does nothing, so the finish signal fires at most
        // once.
        if (isStopped) return
        isStopped = true
        finished = true
        doStop()
        finishSignal.dispatch(null)
    }

    /** Runs fn once the game has finished, on the game's thread after the finish dispatch. */
    fun runOnFinish(fn: () -> Unit) {
        // If the game has already finished, fn is posted, so it runs later rather than inside this
        // call.
        if (finished) threadController.post(fn) else finishSignal.addOnce { _: Any? -> fn() }
    }

    protected open fun doStart() {}

    protected open fun doStop() {}
}
