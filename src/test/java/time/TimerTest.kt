/*
 * Drives Timer and Ticker on Robolectric's main looper, moving its clock forward by set
 * milliseconds so that ticks fire at known times. Each test then checks what the tick listeners
 * recorded.
 */
package time

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TimerTest {
    /**
     * idleFor runs every main-looper task that falls due within ms of simulated time, so ticks
     * fire here and nowhere else.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun timerFiresEachDelayAndStopsBeforeTheLastDispatch() {
        val timer = Timer(100, 3)
        val running = ArrayList<Boolean>()
        timer.onTick.add { t: Timer -> running.add(t.isRunning()) }
        timer.start()
        // At 99 ms the first 100 ms delay has not yet passed, so no tick has fired.
        idle(99)
        assertEquals(0, running.size)
        idle(1000)
        // Ticks fire at 100, 200 and 300 ms; on the third, isRunning is already false when the
        // listeners run.
        assertEquals(listOf(true, true, false), running)
    }

    @Test
    fun oneShotRestartsFromItsOwnTickAndStopCancels() {
        val timer = Timer(1000, 1)
        var ticks = 0
        timer.onTick.add { t: Timer ->
            ticks++
            if (!t.isRunning()) {
                // The tick at 1000 ms ends the one-shot run; the restart then ticks at 1050 and
                // 1100 ms, for 3 ticks in all.
                t.setDelay(50)
                t.start()
            }
        }
        timer.start()
        idle(1100)
        assertEquals(3, ticks)
        timer.stop()
        idle(1000)
        assertEquals(3, ticks)
    }

    @Test
    fun tickerCarriesTheFrameDelta() {
        val ticker = Ticker(20)
        val deltas = ArrayList<Long>()
        ticker.onTick.add { d: Long -> deltas.add(d) }
        ticker.start()
        idle(60)
        ticker.stop()
        idle(100)
        // 60 ms at 20 ms per frame gives three ticks, each carrying a 20 ms delta.
        assertEquals(listOf(20L, 20L, 20L), deltas)
        ticker.tick(7)
        assertEquals(7L, ticker.deltaMs)
    }
}
