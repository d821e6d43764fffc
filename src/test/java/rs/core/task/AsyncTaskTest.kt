/*
 * Checks AsyncTask and related task wrappers, using ManualTask children that are finished by hand.
 * By default AsyncTask starts its children at once; children added as successive run one after
 * another. The parent succeeds after the last child, and a required child's error fails it and
 * cancels the rest. DelayTask, DeferredTask, DelegatingTask and ThreadTask each wrap one unit of
 * work. Tests involving worker threads pump the main looper with idleUntil, while the others run
 * synchronously.
 */
package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.Threads
import rs.core.RsError
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AsyncTaskTest {
    /**
     * Idles the paused main looper until done holds or 5 s of real time pass, so work that a
     * worker thread posts back gets delivered.
     */
    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun parallelChildrenStartAtOnceAndTheParentFinishesAfterTheLastChildsCallbacks() {
        val log = mutableListOf<String>()
        val a = ManualTask()
        val b = ManualTask()
        b.setOnFinishCallbackFun { log += "b finished" }
        val parent = AsyncTask()
        parent.add(a)
        parent.add(b)
        parent.onFinishSignal.add { log += "parent finished" }
        parent.start()
        // Both children are running right after start, before either is done.
        assertTrue(a.isRunning && b.isRunning)
        a.done()
        assertFalse(parent.isFinished)
        b.done()
        assertTrue(parent.isSuccess)
        // The parent finishes only after b's finish callback has run.
        assertEquals(listOf("b finished", "parent finished"), log)

        val empty = AsyncTask()
        empty.start()
        // An AsyncTask with no children finishes with success as soon as it starts.
        assertTrue(empty.isSuccess)
    }

    @Test
    fun successiveChildrenWaitForEarlierOnes() {
        val a = ManualTask()
        val b = ManualTask()
        val parent = AsyncTask()
        // false marks the child as required, and "successive" makes it wait for the earlier
        // children.
        parent.add(a, false, "successive")
        parent.add(b, false, "successive")
        parent.start()
        assertTrue(a.isRunning && !b.isStarted)
        a.done()
        assertTrue(b.isRunning)
        val late = ManualTask()
        // In the default mode, a child added to a running parent starts at once.
        parent.add(late)
        assertTrue(late.isRunning)
    }

    @Test
    fun optionalFailuresAreIgnoredAndRequiredOnesFailTheParent() {
        val optional = ManualTask()
        val required = ManualTask()
        val other = ManualTask()
        val parent = AsyncTask()
        // true makes the child optional, so its error is ignored and the parent keeps running.
        parent.add(optional, true)
        parent.add(required)
        parent.add(other)
        parent.start()
        optional.errorFinish(RsError("error", "optional"))
        assertTrue(parent.isRunning)
        required.errorFinish(RsError("network", "required"))
        assertTrue(parent.isFinished)
        assertEquals("network", parent.error?.id)
        // A required child's error finishes the parent with that error and cancels the children
        // still running.
        assertTrue(other.isCancelled)
    }

    @Test
    fun retryRetriesTheFailedChild() {
        val child = ManualTask()
        child.userCanRetryAfterError = true
        val parent = AsyncTask()
        parent.userCanRetryAfterError = true
        parent.add(child)
        parent.start()
        child.errorFinish(RsError("network", "down"))
        // With retry allowed, the child's error leaves the parent running but carrying the error.
        assertTrue(parent.isRunning && parent.error != null)
        // Retry on the parent clears both errors and reruns the failed child, which then finishes
        // normally.
        parent.retry()
        assertTrue(parent.error == null && child.error == null)
        child.done()
        assertTrue(parent.isSuccess)
    }

    @Test
    fun delayTaskStartsItsTaskAfterTheDelay() {
        val inner = ManualTask()
        val delay = DelayTask(1000, inner)
        delay.start()
        // Idling the paused looper moves its clock forward. At 999 ms the inner task has not
        // started; at 1000 ms it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(inner.isStarted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(inner.isRunning)
        inner.done()
        assertTrue(delay.isSuccess)
    }

    @Test
    fun deferredTaskBuildsOnTheGivenThreadAndFinishesWithTheChild() {
        var builtOn: Thread? = null
        val child = ManualTask()
        val deferred = DeferredTask(Threads.getWorkerThread(), object : TaskBuilder {
            override fun build(): Task {
                builtOn = Thread.currentThread()
                return child
            }
        })
        deferred.start()
        // The builder runs on the worker thread, so the child only starts after the looper has
        // been pumped.
        idleUntil { child.isRunning }
        assertTrue(child.isRunning)
        assertTrue(builtOn !== Looper.getMainLooper().thread)
        child.errorFinish(RsError("error", "x"))
        // The deferred task ends with the child's error.
        assertEquals("error", deferred.error?.id)
    }

    @Test
    fun delegatingTaskMirrorsItsTargetWithoutDisposingIt() {
        val failed = ManualTask()
        failed.errorFinish(RsError("fileNotFound", null))
        val d1 = DelegatingTask(failed)
        // A target that has already failed makes the wrapper fail on start with the same error.
        d1.start()
        assertEquals("fileNotFound", d1.error?.id)

        val target = ManualTask()
        val d2 = DelegatingTask(target)
        d2.start()
        assertTrue(target.isRunning)
        target.done()
        assertTrue(d2.isSuccess)
        // Finishing the wrapper does not dispose its target.
        assertFalse(target.isDisposed)
    }

    @Test
    fun threadTaskFailsOnItsOwnThreadWhenRunThrows() {
        val t = object : ThreadTask(Threads.getWorkerThread()) {
            override fun doRun() = throw IllegalStateException("boom")
        }
        t.start()
        idleUntil { t.isFinished }
        // An exception thrown from doRun on the worker becomes the task's error, keeping its
        // message.
        assertEquals("boom", t.error?.message)
    }
}
