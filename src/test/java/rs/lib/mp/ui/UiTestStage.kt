package rs.lib.mp.ui

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A stage whose UI work runs on its GL thread, as in the app (controls lay out there). */
class UiTestStage {
    val renderer = Renderer()
    val stage: Stage = renderer.getStage()

    /**
     * Runs the block on the GL thread and waits. An exception from the block is rethrown on the
     * calling thread.
     */
    fun <T> onGl(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        renderer.getThreadController().post {
            result = runCatching(block)
            done.countDown()
        }
        // A block that never runs fails after 5 s instead of hanging the test.
        check(done.await(5, TimeUnit.SECONDS)) { "GL thread stuck" }
        return result!!.getOrThrow()
    }

    /**
     * Each touch is delivered on the GL thread, at time 0.
     */
    fun touch(action: Int, x: Float, y: Float) = onGl { stage.dispatchMotionEvent(RsMotionEvent(action, x, y, 0)) }

    fun dispose() = renderer.dispose()
}
