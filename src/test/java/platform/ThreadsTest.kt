/*
 * Checks that Threads hands out a main ThreadController that queues posts on the main looper and a
 * worker controller that runs on a thread of its own.
 */
package platform

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ThreadsTest {
    @Test
    fun mainPostIsQueuedNotRunInline() {
        val main = Threads.getMainThread()
        assertSame(main, Threads.currentThread())
        var ran = false
        main.post { ran = true }
        // Posting from the main thread only queues the block; it runs once the looper is idled.
        assertTrue(!ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
    }

    @Test
    fun workerRunsOnItsOwnThreadAndKnowsItself() {
        val worker = Threads.getWorkerThread()
        val latch = CountDownLatch(1)
        var current: ThreadController? = null
        var mainAssert: Throwable? = null
        worker.post {
            current = Threads.currentThread()
            // Calling assertThread on the main controller from the worker throws
            // IllegalStateException.
            mainAssert = runCatching { Threads.getMainThread().assertThread() }.exceptionOrNull()
            latch.countDown()
        }
        // The worker is a real thread, so the test waits on a latch instead of idling a looper.
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertSame(worker, current)
        assertEquals(IllegalStateException::class.java, mainAssert?.javaClass)
    }
}
