/*
 * Checks the Task lifecycle. Probe logs each hook, and probe also logs each signal and both finish
 * callbacks into one shared list. The asserted lists fix the order: onStart comes first, then
 * doInit and doStart. At the end come doFinish, the callback, the callback function and onFinish,
 * and on an error onError comes before all of these.
 */
package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.Threads
import rs.core.RsError

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private val log = mutableListOf<String>()

    /**
     * Declared inner so the hooks can write to the test's log.
     */
    private inner class Probe : Task() {
        override fun doInit() { log += "init" }
        override fun doStart() { log += "start" }
        override fun doFinish(e: TaskEvent) { log += "doFinish" }
        override fun doRetry(manual: Boolean) { log += "retry:$manual" }
    }

    private fun probe() = Probe().also { t ->
        t.onStartSignal.add { log += "onStart" }
        t.onErrorSignal.add { log += "onError:" + it.task.error?.id }
        t.onFinishSignal.add { log += "onFinish" }
        t.onBeforeRetrySignal.add { log += "beforeRetry" }
        t.onFinishCallback = Task.FinishListener { log += "callback" }
        t.setOnFinishCallbackFun { log += "callbackFun" }
    }

    @Test
    fun startAndDoneRunHooksAndCallbacksInOrder() {
        val t = probe()
        t.start()
        assertTrue(t.isRunning)
        t.done()
        // A second done after success is ignored, and the log shows only one finish.
        t.done()
        assertTrue(t.isSuccess)
        assertEquals(listOf("onStart", "init", "start", "doFinish", "callback", "callbackFun", "onFinish"), log)
    }

    @Test
    fun errorFinishesUnlessTheUserMayRetry() {
        val t = probe()
        t.start()
        t.errorFinish(RsError("network", "down"))
        assertTrue(t.isFinished)
        assertFalse(t.isSuccess)
        assertEquals("network", t.error?.id)
        assertEquals(listOf("onStart", "init", "start", "onError:network", "doFinish", "callback", "callbackFun", "onFinish"), log)

        log.clear()
        val r = probe()
        r.userCanRetryAfterError = true
        r.start()
        // With retry allowed, the error keeps the task running with errorEvent set instead of
        // finishing it.
        r.errorFinish(RsError("network", "down"))
        assertTrue(r.isRunning)
        assertTrue(r.errorEvent != null)
        // retry dispatches beforeRetry, then calls doRetry with true, and clears the error.
        r.retry()
        assertNull(r.error)
        r.done()
        assertTrue(r.isSuccess)
        assertEquals(listOf("onStart", "init", "start", "onError:network", "beforeRetry", "retry:true", "doFinish", "callback", "callbackFun", "onFinish"), log)
    }

    @Test
    fun cancelFinishesOnceAndRestartNeedsPermission() {
        val t = probe()
        t.start()
        t.cancel()
        // done after cancel finishes nothing again, so onFinish appears only once.
        t.done()
        assertTrue(t.isCancelled && t.isFinished && !t.isSuccess)
        assertEquals(1, log.count { it == "onFinish" })
        // A finished task refuses to start again until restart is allowed. Once allowed, it runs
        // and is no longer cancelled.
        assertTrue(runCatching { t.start() }.isFailure)
        t.setRestartAllowed(true)
        t.start()
        assertTrue(t.isRunning && !t.isCancelled)
    }

    @Test
    fun errorFinishThreadSafeComesBackToTheTaskThread() {
        val t = ManualTask()
        t.start()
        var seenOnMain = false
        t.onErrorSignal.add { seenOnMain = Looper.myLooper() == Looper.getMainLooper() }
        // Called from the worker, the error is posted back to the task's main thread, and onError
        // runs there.
        Threads.getWorkerThread().post { t.errorFinishThreadSafe(RsError("error", "x")) }
        val until = System.currentTimeMillis() + 5000
        while (!t.isFinished && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(t.isFinished && seenOnMain)
    }
}
