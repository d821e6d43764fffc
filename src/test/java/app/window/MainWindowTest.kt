/*
 * Starts MainActivity through the launcher helpers and checks the main window end to end.
 * startMain returns a controller that is closed by use, and its window gives access to the host,
 * the stage, the screen and the window's controllers. runFor lets the app run between steps. The
 * tests cover the screen placed on the stage for phone and tablet layouts, the HUD over the live
 * landscape, the order in which back closes layers, pausing GL frames on stop, and the Android
 * screens opened by taps and actions.
 */
package app.window

import android.provider.MediaStore
import app.tablet.AppPhoneScreen
import app.tablet.AppTabletScreenController2
import app.tablet.LandscapeView
import base.ImageRequest
import launcher.runFor
import launcher.startMain
import launcher.tap
import launcher.window
import loopback.LoopbackServer
import me.AppWindowBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import yo.activity.MainActivity
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeOrganizerActivity

/** The start chain and the window's jobs, run from MainActivity as the host runs them. */
@RunWith(RobolectricTestRunner::class)
class MainWindowTest {

    /**
     * Started as the test instance is built, before startMain runs, and stopped after each test.
     */
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    fun startShowsTheScreenOnTheStage() {
        startMain().use { c ->
            val window = c.window
            // Both flags must already hold when startMain returns, so the start chain has finished
            // before the use block runs.
            assertTrue(window.isReady() && window.isRunning())
            val host = window.getHost()
            assertTrue(host.screen is AppTabletScreenController2)
            // The screen must sit directly on the stage and span its full width. The wait screen
            // must be hidden by then.
            assertSame(host.stage, host.screen.parent)
            assertEquals(host.stage.width, host.screen.width)
            assertFalse(host.waitScreenController.getScreen().isVisible)
            // The host's view must be a direct child of the window's container.
            assertSame(host.view.parent, window.container)
        }
    }

    /** After the preload the screen shows the live landscape under its HUD: the clock, the temperature, the buttons. */
    private fun assertLiveLandscapeWithHud(screenType: Class<out LandscapeView>) {
        // Shared by the phone and tablet tests, which differ only in their configuration
        // qualifiers and the screen class they expect.
        startMain().use { c ->
            val screen = c.window.uiStage
            assertTrue(screenType.isInstance(screen))
            // The landscape on screen must be the very instance the preload task produced.
            assertSame(c.window.preloadTask!!.landscape, screen.landscapeNest.landscape)
            // An object counts as shown only when it is on the screen's stage and it and every
            // ancestor are visible. generateSequence follows parent links until it reaches null.
            fun shown(o: DisplayObject) = o.stage === screen.stage && generateSequence(o) { it.parent }.all { it.isVisible }
            // Gathers all text beneath a node depth first. A TextField gives its own text, a
            // Container joins its children's text with no separator, and anything else adds
            // nothing, so a clock built from several fields still reads as one string such as
            // "12:05".
            fun text(o: DisplayObject): String =
                if (o is TextField) o.getText() else (o as? Container)?.children?.joinToString("") { text(it) } ?: ""
            val clock = screen.timeIndicatorController.indicator
            val temperature = screen.inspectorFolderController.temperatureIndicator
            // The clock only has to contain hours and minutes somewhere in its text. The
            // temperature must be nothing but digits and a degree sign, such as "17°".
            assertTrue(shown(clock) && Regex("\\d{1,2}:\\d\\d").containsMatchIn(text(clock)))
            assertTrue(shown(temperature) && Regex("\\d+°").matches(text(temperature)))
            assertTrue(shown(screen.landscapeButton) && shown(screen.reportWeatherButton))
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun phoneShowsTheLiveLandscapeWithItsHud() = assertLiveLandscapeWithHud(AppPhoneScreen::class.java)

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    fun tabletShowsTheLiveLandscapeWithItsHud() = assertLiveLandscapeWithHud(AppTabletScreenController2::class.java)

    @Test
    fun backClosesOverlayThenEditorThenPanelEditorThenLeaves() {
        startMain().use { c ->
            val window = c.window
            val activity = c.get()
            var overlayClosed = false
            // Three layers are opened in this order: an overlay with a close callback, an editor
            // page that puts the window in EDIT_LANDSCAPE mode, and the landscape panel's editor.
            // Each back press must close only the layer named next in the test.
            window.overlayController.add { overlayClosed = true }
            window.editLandscapeController.pushPage(Container())
            val panelEditor = window.androidGlView.screen.landscapePanel.editor
            panelEditor.open()

            // The first press closes the overlay but leaves the edit mode in place.
            activity.onBackPressed()
            assertTrue(overlayClosed)
            assertEquals(AppWindowBase.ScreenMode.EDIT_LANDSCAPE, window.screenMode)
            activity.onBackPressed()
            assertEquals(AppWindowBase.ScreenMode.REGULAR, window.screenMode)
            // The panel editor closes only after the app has run for a moment, and the activity
            // must still be alive afterwards.
            activity.onBackPressed()
            runFor(1)
            assertFalse(panelEditor.isOpen())
            assertFalse(activity.isFinishing)
            // With nothing left to close, back finishes the activity.
            activity.onBackPressed()
            runFor(1)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun stoppingTheScreenPausesTheGlFramesUntilItStartsAgain() {
        startMain().use { c ->
            val stage = c.window.stage
            var frames = 0
            // Counts stage render callbacks as the measure of GL frames.
            stage.onRender.add { frames++ }
            runFor(1)
            assertTrue(frames > 0)
            // The first runFor after stopping lets any frame already under way land. The count
            // taken afterwards must not grow over the next runFor.
            c.pause().stop()
            runFor(1)
            val stopped = frames
            runFor(1)
            assertEquals(stopped, frames)
            assertFalse(c.window.isRunning())
            // Starting and resuming again must bring frames back and mark the window running.
            c.start().resume()
            runFor(1)
            assertTrue(frames > stopped)
            assertTrue(c.window.isRunning())
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun phoneLandscapeButtonAndActionsButtonEachTakeTheirOwnPlace() {
        startMain().use { c ->
            val host = c.window.getHost()
            val screen = host.screen
            // The selection is posted to the host's thread controller. The loop keeps running the
            // app until the actions button shows or 60 seconds of wall-clock time pass, and the
            // assertion below catches the timeout.
            host.threadController.post { c.window.selectLandscape("assets://landscape/sample", true) }
            val end = System.currentTimeMillis() + 60000
            while (!screen.landscapeActionsButton.isVisible && System.currentTimeMillis() < end) runFor(1)
            runFor(1)
            assertTrue(screen.landscapeActionsButton.isVisible)
            // The two buttons must not share the same x and y.
            assertNotEquals(screen.landscapeButton.x to screen.landscapeButton.y, screen.landscapeActionsButton.x to screen.landscapeActionsButton.y)
            // Tapping the landscape button must start the landscape organizer for a result.
            host.tap(screen.landscapeButton)
            assertEquals(LandscapeOrganizerActivity::class.java.name, shadowOf(c.get()).nextStartedActivityForResult.intent.component?.className)
        }
    }

    @Test
    fun alarmClickAndPhotoPickOpenTheirAndroidScreens() {
        startMain().use { c ->
            val window = c.window
            // Fires the home controller's alarm click signal directly. The alarm list is expected
            // as a plain activity start, not a start for a result.
            window.getHost().homeController.onAlarmClick.dispatch()
            runFor(1)
            val shadow = shadowOf(c.get())
            assertEquals(AlarmListActivity::class.java.name, shadow.nextStartedActivity.component?.className)
            // The primary image source must launch the camera capture intent for a result.
            window.handleNativeAction(ImageRequest.ImageSource.Primary)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.nextStartedActivityForResult.intent.action)
        }
    }
}
