/*
 * Checks RetryTimer on the Robolectric main looper; advance idles the looper for a set time, so
 * each assert shows whether the callback had fired by then.
 */
package support

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RetryTimerTest {
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun delayDoublesPerFiringAndResetRestoresIt() {
        var fired = 0
        val timer = RetryTimer { fired++ }
        timer.start()
        advance(4999)
        assertEquals(0, fired)
        // The first delay is 5000 ms: nothing at 4999, the callback at 5000.
        advance(1)
        assertEquals(1, fired)
        timer.start()
        advance(9999)
        assertEquals(1, fired)
        // The second start waits 10000 ms, double the first.
        advance(1)
        assertEquals(2, fired)

        timer.start()
        timer.stop()
        // stop cancels the pending run, so nothing fires even 60 s later.
        advance(60000)
        assertEquals(2, fired)

        timer.reset()
        timer.start()
        // reset brings the delay back to 5000 ms.
        advance(5000)
        assertEquals(3, fired)
    }
}
