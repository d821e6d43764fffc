/*
 * Drives a Tween over a plain float on Robolectric's paused main looper, where idle advances
 * virtual time by the given milliseconds. The listener records each event, and the end event also
 * records x at that moment, so the list shows both the order of events and the final value.
 */
package animation

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TweenTest {
    private var x = 0f
    private val events = ArrayList<String>()
    private val tween = Tween({ x }, { x = it }).apply {
        setDuration(400)
        addListener(object : AnimationAdapter() {
            override fun onAnimationStart(animation: Tween) { events.add("start") }
            override fun onAnimationEnd(animation: Tween) { events.add("end $x") }
            override fun onAnimationCancel(animation: Tween) { events.add("cancel") }
        })
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun easesFromTheCurrentValueToTheTarget() {
        x = 100f
        tween.setTarget(200f)
        tween.start()
        // This is half of the 400 ms duration, so x should sit near the middle of 100 and 200.
        idle(200)
        assertEquals(150f, x, 5f)
        idle(300)
        assertEquals(listOf("start", "end 200.0"), events)
        assertTrue(!tween.isRunning())
    }

    @Test
    fun cancelStopsWhereItIsThenEnds() {
        tween.setTarget(-50f)
        tween.start()
        idle(100)
        tween.cancel()
        val stopped = x
        idle(500)
        // Starting from 0, a cancel after 100 ms leaves x strictly between 0 and -50, and the
        // extra 500 ms moves it no further.
        assertTrue(stopped < 0f && stopped > -50f)
        assertEquals(listOf("start", "cancel", "end $stopped"), events)
        tween.start()
        // end jumps straight to the target.
        tween.end()
        assertEquals(-50f, x, 0f)
    }
}
