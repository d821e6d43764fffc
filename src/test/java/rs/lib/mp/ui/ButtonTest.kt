/*
 * Drives RsButton through UiTestStage, so attaching, validating and each touch run on the
 * renderer's GL thread while the test waits for them. Each test places a button at (100, 50) and
 * touches its centre. It then reads getState, onClick counts, or skin visibility. One test wraps
 * the button in a Control whose acceptsTouch can be switched off mid-press, to show that the press
 * is cancelled.
 */
package rs.lib.mp.ui

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ButtonTest {
    private val t = UiTestStage()

    @After
    fun tearDown() = t.dispose()

    /**
     * Runs on the GL thread and returns a centre computed from the button's own x and y, which
     * matches stage coordinates while the parent stays at the origin.
     */
    private fun place(button: RsButton, parent: Control? = null) = t.onGl {
        if (parent != null) parent.addChild(button)
        t.stage.addChild(parent ?: button)
        button.x = 100f
        button.y = 50f
        button.validate()
        Pair(100 + button.width / 2, 50 + button.height / 2)
    }

    @Test
    fun pointerDownPressesAndUpOnTheButtonTapsIt() {
        val button = RsButton().apply { setText("Go"); setPadding(10f); setToggleable(true) }
        var clicks = 0
        button.onClick.add { _: RsButton -> clicks++ }
        val (x, y) = place(button)
        t.touch(0, x, y)
        // State is 2 while held; after the action-1 event it returns to 1 and one click is
        // counted.
        assertEquals(2, button.getState())
        t.touch(1, x, y)
        assertEquals(1, button.getState())
        assertEquals(1, clicks)
        // With setToggleable(true), the button stays active after the tap.
        assertTrue(button.isActive)
        // dragged off before release: released, no tap
        t.touch(0, x, y)
        t.touch(2, 0f, 0f)
        t.touch(1, 0f, 0f)
        assertEquals(1, button.getState())
        assertEquals(1, clicks)
        // disabled: state 0, the pointer is ignored
        t.onGl { button.isEnabled = false }
        t.touch(0, x, y)
        t.touch(1, x, y)
        assertEquals(0, button.getState())
        assertEquals(1, clicks)
    }

    @Test
    fun aContainerThatStopsAcceptingTouchesCancelsThePress() {
        var refuse = false
        val strip = object : Control() {
            override fun acceptsTouch(e: RsMotionEvent) = !refuse && super.acceptsTouch(e)
        }
        val button = RsButton().apply { setText("A"); setPadding(10f) }
        var clicks = 0
        button.onClick.add { _: RsButton -> clicks++ }
        val (x, y) = place(button, strip)
        t.touch(0, x, y)
        assertEquals(2, button.getState())
        refuse = true
        // Once the parent refuses, the next move drops the button back to state 1, and the release
        // no longer clicks.
        t.touch(2, x + 1, y)
        assertEquals(1, button.getState())
        t.touch(1, x, y)
        assertEquals(0, clicks)
    }

    @Test
    fun aReadConflictShowsTheSkinOnlyWhereTheLandscapeHidesText() {
        val button = RsButton().apply { setText("B"); setPadding(10f); setSkin(ThemeSkin(Quad())) }
        val conflict = ReadConflict()
        button.setReadConflict(conflict)
        place(button)
        // At the conflict's initial level the skin stays hidden; raising the level to 60 and
        // validating makes it visible.
        assertFalse(t.onGl { button.getSkin().isVisible })
        t.onGl {
            conflict.setLevel(60)
            button.validate()
        }
        assertTrue(t.onGl { button.getSkin().isVisible })
    }
}
