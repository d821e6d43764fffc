/*
 * Drives a Slider with touches through UiTestStage on the GL thread and checks a ProgressBar's
 * fill width, both worked in pixel numbers.
 */
package rs.lib.mp.ui

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValueControlsTest {
    private val t = UiTestStage()

    @After
    fun tearDown() = t.dispose()

    @Test
    fun draggingTheSliderSetsItsValueAlongTheTrack() {
        val slider = Slider().apply { setMin(0f); setMax(10f); width = 220f }
        val values = ArrayList<Float>()
        val events = ArrayList<String>()
        slider.onValueChange.add { s: Slider -> values.add(s.getValue()) }
        slider.onPress.add { _: Slider -> events.add("press") }
        slider.onRelease.add { _: Slider -> events.add("release") }
        val y = t.onGl {
            t.stage.addChild(slider)
            slider.validate()
            // Validated on the GL thread, so the height is set before the touches use its middle.
            slider.height / 2
        }
        // the track runs from x 10 to 210 (the handle is 20 wide)
        t.touch(0, 60f, y)
        assertEquals(2, slider.getState())
        t.touch(2, 160f, y)
        t.touch(2, 500f, y)
        t.touch(1, 500f, y)
        // Values map along the 200-px track: (60 - 10) / 200 × 10 = 2.5 and (160 - 10) / 200 × 10
        // = 7.5, while 500 clamps to the max of 10; the release at the same point adds no value.
        assertEquals(listOf(2.5f, 7.5f, 10f), values)
        // Press and release each fire once for the whole drag.
        assertEquals(listOf("press", "release"), events)
        assertEquals(1, slider.getState())
    }

    @Test
    fun progressBarFillsItsPercentOfTheTrack() {
        val bar = ProgressBar().apply { setSize(200f, 8f); setProgress(25f) }
        bar.validate()
        val (track, fill) = bar.children
        assertEquals(200f, track.width)
        // The fill is 25% of the 200-wide track, which is 50; progress of 150 is capped at the
        // full 200.
        assertEquals(50f, fill.width)
        bar.setProgress(150f)
        bar.validate()
        assertEquals(200f, fill.width)
    }
}
