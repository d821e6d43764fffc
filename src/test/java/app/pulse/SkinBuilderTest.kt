/*
 * Loads the UI atlas for scale index 1 through a ResourceRenderer, installs a SkinBuilder as the
 * stage's UI theme on the GL thread, and adds four buttons to the stage: one with no marking, one
 * by name and two by style name. It then checks the label font, body color, frame body,
 * focusability and preferred size each button receives. The UiTestStage is a per-instance field
 * that is disposed after each test, so no stage, renderer or theme carries over to the next test.
 */
package app.pulse

import android.app.Application
import appcore.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Frame
import rs.lib.mp.ui.ThemeSkin
import rs.lib.mp.ui.UiTestStage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SkinBuilderTest {
    private val t = UiTestStage()

    @After
    fun tearDown() = t.dispose()

    @Test
    fun theAppThemeStylesControlsFromTheUiAtlasByTypeAndStyle() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val load = ResourceRenderer(t.renderer, SkinBuilder.getAtlasPath(1), SkinBuilder.getAtlasScale(1))
        load.start()
        // The check runs right after start() returns, so the test relies on the atlas load
        // completing inside start().
        assertTrue(load.isSuccess)
        val ui = t.stage.uiManager
        // onGl returns the block's value, so the same SkinBuilder that becomes ui.theme is kept
        // for the font check below.
        val theme = t.onGl {
            t.stage.setUiAtlas(load.getAtlas())
            SkinBuilder(ui).also { ui.theme = it }
        }
        val plain = RsButton()
        val action = RsButton().apply { name = "action-button" }
        val round = RsButton().apply { setStyleName("round-button") }
        val live = RsButton().apply { setStyleName("yo-live-button") }
        // The buttons are styled by the theme only as part of joining the stage, which is why
        // every check comes after these addChild calls.
        t.onGl { listOf(plain, action, round, live).forEach { t.stage.addChild(it) } }
        assertSame(theme.largeFont, plain.getLabel().fontStyle)
        // The skin is read on the GL thread, and its body color must equal the one the theme gives
        // the button named "action-button".
        assertEquals(0x065190, (t.onGl { action.getSkin() } as ThemeSkin).body.color)
        assertTrue((t.onGl { round.getSkin() } as ThemeSkin).body is Frame)
        assertTrue(round.focusable)
        // the live button is wider than tall, as its minimum size
        assertTrue(live.getPreferredWidth() >= live.getMinWidth() && live.getPreferredHeight() < live.getPreferredWidth())
    }
}
