/*
 * End-to-end Robolectric tests of the TV activity against a LoopbackServer. The activity is built
 * lazily per test, start() waits until the window is ready, and each test then checks one
 * behaviour. Those behaviours are: the splash and keep-screen-on flag, forecast tile text, HUD
 * layout against the radar button, key routing, view intents and organizer results, the
 * location-confirm dialog, and a library-load-error dialog across pause and resume. runFor lets
 * posted work run between steps.
 */
package yo.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import app.tablet.AppTabletScreenController
import app.tablet.ForecastSetup
import app.tablet.RadarButton
import appcore.ContextHolder
import forecast.DayTile
import forecast.ForecastPanel
import host.Host
import launcher.runFor
import location.LocationInfoCollection
import loopback.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import text.TextField
import yo.app.R
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TvActivityTest {
    private val server = LoopbackServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Lazy, so a test can write options or set flags before the activity exists; setup() takes it
     * through create, start and resume.
     */
    private val controller by lazy { Robolectric.buildActivity(TvActivity::class.java).setup() }
    private val activity get() = controller.get()
    /**
     * The fragment, and the window through it, are looked up afresh on each access.
     */
    private val fragment get() = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as TvRootFragment).tvFragment!!
    private val window get() = fragment.getWindow()

    private fun start() {
        val splash = activity.findViewById<View>(R.id.splash_view)
        assertEquals(View.VISIBLE, splash.visibility)
        // Up to 20 passes of runFor(1) while the window is not ready, then one more pass before
        // the splash and screen are checked.
        for (i in 0 until 20) if (!window.isReady()) runFor(1)
        runFor(1)
        assertTrue(window.isReady())
        assertEquals(View.GONE, splash.visibility)
        assertTrue(window.getHost().getScreen() is AppTabletScreenController)
    }

    private fun key(code: Int) {
        // Each key is sent to the host view as a down event and then an up event, and runFor lets
        // the handling run.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.getHost().getView().dispatchKeyEvent(KeyEvent(action, code))
        runFor(1)
    }

    @Test
    fun splashUntilReadyThenTvHudAndTheScreenStaysOn() {
        // The options file is written and loaded before start() first touches the lazy activity,
        // so keepScreenOn is already set when the window comes up.
        File(ContextHolder.context.filesDir, "options.json").writeText("{\"general\":{\"keepScreenOn\":true}}")
        Options.load()
        start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun forecastRowShowsTheDaysTemperatures() {
        start()
        val screen = window.getHost().getScreen() as AppTabletScreenController
        val box = screen.hud.children.filterIsInstance<ForecastSetup.ForecastBox>().single()
        // Index 1 is the second day tile. Its second text field must hold two temperatures on
        // separate lines, each optionally negative, e.g. 12°\n-3°.
        val tile = box.children.filterIsInstance<ForecastPanel>().single().children.filterIsInstance<DayTile>()[1]
        val range = tile.children.filterIsInstance<TextField>()[1].getText()
        assertTrue(range, range.matches(Regex("-?\\d+°\n-?\\d+°")))
    }

    @Test
    fun theHudEndsBelowTheRadarButton() {
        start()
        val screen = window.getHost().getScreen() as AppTabletScreenController
        val radar = screen.hud.children.filterIsInstance<RadarButton>().single()
        // The HUD's height must equal the radar button's bottom plus hudHeight, within 1 px.
        assertEquals(radar.y + radar.height + screen.hudHeight, screen.hud.height, 1f)
    }

    @Test
    fun keysGoThroughTheHudThenTheFragment() {
        start()
        // The location-confirm dialog from another test may be open after start; it is dismissed
        // so the keys reach the screen.
        ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
        runFor(1)
        val screen = window.getHost().getScreen() as AppTabletScreenController
        val panes = screen.getContent().getPaneSwitcher()
        // DPAD_DOWN focuses the first item without switching panes, RIGHT moves the focus
        // elsewhere, ENTER with that focus cleared switches to pane 1, and BACK reaches the
        // fragment and finishes the activity.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, panes.getPaneIndex())
        val first = screen.getFirstItem()
        assertTrue(first.isFocused())
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(!first.isFocused() && screen.getFocusTarget() != null)
        screen.getFocusTarget()!!.setFocused(false)
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals(1, panes.getPaneIndex())
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewIntentSelectsItsLocationAndTheOrganizerChoiceIsApplied() {
        start()
        // The data URI carries JSON with a geoname_id. Delivered through newIntent, it selects
        // that location.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"524901\"}")))
        runFor(3)
        assertEquals("524901", window.getModel().getLocation().getId())
        // Request code 2 with a selectedLandscapeId extra assigns that landscape, here the default
        // one, to the current location.
        fragment.onActivityResult(2, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", YoModel.landscapeManager.getDefaultLandscapeId()))
        runFor(1)
        assertEquals(YoModel.landscapeManager.getDefaultLandscapeId(), LocationInfoCollection.get("524901").landscapeId)
    }

    @Test
    fun confirmLocationDialogAnswersYesAndNo() {
        start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Declining shows a toast with the text Location and leaves the location unconfirmed.
        // refreshLocation then opens a new dialog whose positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runFor(1)
        assertEquals("Location", ShadowToast.getTextOfLatestToast())
        assertTrue(!YoModel.locationManager.isLocationConfirmed())
        fragment.refreshLocation()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertNotEquals(dialog, again)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runFor(1)
        assertTrue(YoModel.locationManager.isLocationConfirmed())
    }

    @Test
    fun aLibraryLoadErrorShowsItsDialogThroughPauseAndResume() {
        // The flag lives on Host, so it is set before pause and resume for the resume path to see,
        // and reset in finally so later tests start without it.
        Host.rslibLoadError = true
        try {
            controller.pause().resume()
            runFor(1)
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            Host.rslibLoadError = false
        }
    }
}
