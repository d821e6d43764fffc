/*
 * Starts the main activity against a LoopbackServer that serves a temporary landscapes folder, and
 * drives the tablet HUD through its GameHost with taps, posted motion events and moment changes.
 * Stage work is posted to the host's thread controller and followed by runFor. runUntil polls one
 * runFor at a time for up to 60 s, so loads and animations can settle before the checks. Tests
 * cover the live button, the night scheme, screen-opening taps, the landscape list, a failed load
 * with retry, game lockout, landscape actions, the inspector, pull-to-refresh, framing edits,
 * forecast tiles, button size, alerts and right-to-left layout.
 */
package app.tablet

import android.app.Activity
import android.view.ViewGroup
import android.widget.ListView
import host.GameHost
import json.JsonUtils
import location.LocationInfo
import location.LocationInfoCollection
import game.Game
import launcher.runFor
import launcher.startMain
import launcher.tap
import launcher.window
import loopback.LoopbackServer
import math.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import display.Display
import forecast.DayTile
import text.TextField
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.ThemeSkin
import street.StreetLandscape
import time.Moment
import yo.activity.MainActivity
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File
import java.nio.file.Files
import java.util.Locale

/** The HUD widgets as the tablet screen (AppTabletScreenController2) shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp")
class HudWidgetsTest {
    /**
     * Each test instance gets its own temporary directory for the server to serve. The failed-load
     * test creates a landscape folder inside it.
     */
    private val root: File = Files.createTempDirectory("landscapes").toFile()
    private val server = LoopbackServer(root).start()

    @After
    fun stopServer() = server.stop()

    private val ActivityController<MainActivity>.host: GameHost
        get() = window.getHost()

    private fun tap(host: GameHost, dob: DisplayObject) = host.tap(dob)

    /**
     * This only waits and never fails. If the condition still does not hold after 60 s, the
     * caller's own assertion reports it.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < end) runFor(1)
    }

    private fun showMoment(host: GameHost, utcTime: Long) {
        host.threadController.post {
            val tz = host.getModel().getMomentModel().moment.timeZone
            // The instant is shifted back by the zone in hours times 3,600,000 ms. For example,
            // zone 3 moves it back 10,800,000 ms, so local clock values stay fixed whatever zone
            // the model has.
            host.getModel().getMomentController().setInstantMoment(Moment(utcTime - (tz * 3600000L).toLong(), tz, false))
        }
        runFor(1)
    }

    @Test
    fun liveButtonSlidesInWhileTheMomentIsNotLiveAndItsTapGoesLive() {
        startMain().use { c ->
            val host = c.host
            val live = host.screen.liveButtonController
            val moment = host.getModel().getMomentModel().moment
            assertFalse(live.isVisible())
            // While the moment is live, the hidden button is parked left of x 0.
            assertTrue(live.container.x < 0)
            // Going 3 x 3,600,000 ms back from the current moment makes it no longer live, which
            // slides the button in.
            showMoment(host, moment.time - 3 * 3600000L)
            assertTrue(live.isVisible() && live.button.isActive)
            assertTrue(live.container.x >= 0)
            tap(host, live.button)
            // Tapping the button returns the moment to live, and the button hides, deactivates and
            // leaves the screen again.
            assertTrue(moment.isLive)
            assertFalse(live.isVisible() || live.button.isActive)
            assertTrue(live.container.x < 0)
        }
    }

    @Test
    fun hudButtonsTakeTheDarkSchemeAtNight() {
        startMain().use { c ->
            val host = c.host
            val button = host.screen.reportWeatherButton
            val skin = button.getDefaultSkin() as ThemeSkin
            // A noon and a midnight are picked. Only the midnight one turns the UI manager dark.
            showMoment(host, 1720051200000L + 12 * 3600000L) // 2024-07-04 12:00
            assertFalse(host.stage.uiManager.isDark())
            assertEquals(0.35f, skin.body.alpha)
            assertEquals(1f, button.icon.alpha)
            showMoment(host, 1720051200000L) // 2024-07-04 00:00
            assertTrue(host.stage.uiManager.isDark())
            // In the dark scheme the skin body alpha rises from 0.35 to 0.6 and the icon alpha
            // drops from 1 to 0.75.
            assertEquals(0.6f, skin.body.alpha)
            assertEquals(0.75f, button.icon.alpha)
        }
    }

    @Test
    fun hudButtonTapsOpenTheirScreens() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            tap(host, screen.reportWeatherButton)
            // The report-weather tap is checked through the toast it shows.
            assertEquals("Report weather", ShadowToast.getTextOfLatestToast())
            tap(host, screen.landscapeButton)
            // The landscape button starts the organizer for a result, which the list test below
            // hands back.
            val started = shadowOf(c.get()).nextStartedActivityForResult
            assertEquals(LandscapeOrganizerActivity::class.java.name, started.intent.component?.className)
        }
    }

    @Test
    fun landscapeListOffersTheLandscapesTheModelKnowsAndShowsTheTappedOne() {
        startMain().use { c ->
            val host = c.host
            val moscow = """{"id":"524901","name":"Moscow","timeZone":3,"landscapeId":"assets://landscape/sample"}"""
            // A location whose landscapeId is the sample landscape is added, so the organizer must
            // also list that id.
            LocationInfoCollection.put(LocationInfo(checkNotNull(JsonUtils.parse(moscow))))
            tap(host, host.screen.landscapeButton)
            val started = shadowOf(c.get()).nextStartedActivityForResult
            val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, started.intent).setup().get()
            val list = organizer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            val ids = (0 until list.adapter.count).map { list.adapter.getItem(it) }
            // The two native landscapes come first, in this order, ahead of ids from locations.
            assertEquals(listOf(NativeLandscapeIds.VILLAGE, NativeLandscapeIds.STREET), ids.take(2))
            assertTrue("assets://landscape/sample" in ids)
            list.performItemClick(null, ids.indexOf(NativeLandscapeIds.STREET), 0)
            // Robolectric does not return the organizer's result on its own, so it is passed back
            // to the main activity here, as a finish would.
            shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(organizer).resultIntent)
            val screen = host.screen
            // Loading the chosen street landscape is asynchronous, so this waits for it before the
            // same condition is asserted.
            runUntil { screen.landscape is StreetLandscape && screen.landscape.contentTask.isSuccess }
            assertTrue(screen.landscape is StreetLandscape && screen.landscape.contentTask.isSuccess)
        }
    }

    @Test
    fun aFailedLandscapeLoadShowsItsErrorOnTheLandscapePanelAndRetryLoadsItAgain() {
        startMain().use { c ->
            val host = c.host
            val panel = host.screen.landscapePanel
            val folder = File(root, "missing")
            // Reads the landscape id stored for the home location. That id changes only after a
            // load succeeds.
            fun kept() = LocationInfoCollection.get(LoopbackServer.HOME_ID).landscapeId
            // chosen as the landscape list's result comes back
            c.window.getHostDelegate().openLandscape(folder.path, HashMap(), null)
            runFor(2)
            // The failed folder is not stored as the home location's landscape.
            assertFalse(kept() == folder.path)
            // The panel content's children are taken by position: the message, then the progress
            // indicator, then the retry button.
            val (message, progress, retry) = (panel.content as LayoutContainer).children
            assertTrue(panel.isVisible && message.isVisible && retry.isVisible && !progress.isVisible)
            assertTrue((message as RsButton).getLabel().getText().startsWith("Landscape"))
            val p = panel.localToGlobal(Vector2(0f, 0f))
            // The panel's top-left, in stage coordinates, has to leave the whole panel inside the
            // stage's height.
            assertTrue(p.y >= 0 && p.y + panel.height <= host.stage.height)

            folder.mkdirs()
            // The sample landscape's four files are copied from the app's assets into the folder,
            // so the retry finds a complete landscape.
            for (f in listOf("manifest.json", "photo.jpg", "mask.png", "water_mask.png")) File(folder, f).writeBytes(c.get().assets.open("landscape/sample/$f").use { it.readBytes() })
            tap(host, retry)
            val landscape = host.screen.landscape
            assertEquals(folder.path, landscape.info?.id)
            assertTrue(landscape.contentTask.isSuccess)
            // A successful retry hides the error panel again.
            assertFalse(panel.isVisible)
            // loaded on the retry: now the choice is kept
            runUntil { kept() == folder.path }
            assertEquals(folder.path, kept())
        }
    }

    @Test
    fun hudButtonsTakeNoTapsWhileAGameRuns() {
        startMain().use { c ->
            val host = c.host
            val game = Game()
            // The game is started on the host thread, and runFor lets it take effect before the
            // tap.
            host.threadController.post { host.getGameController().startGame(game) }
            runFor(1)
            tap(host, host.screen.landscapeButton)
            // While the game runs, tapping the landscape button starts no activity.
            assertEquals(null, shadowOf(c.get()).nextStartedActivityForResult)
            assertTrue(host.getGameController().isGameRunning())
            host.threadController.post { game.stop() }
            runFor(1)
            assertFalse(host.getGameController().isGameRunning())
            tap(host, host.screen.landscapeButton)
            // Once the game stops, the same tap opens the organizer again.
            assertEquals(LandscapeOrganizerActivity::class.java.name, shadowOf(c.get()).nextStartedActivityForResult.intent.component?.className)
        }
    }

    /**
     * A depth-first search by name that returns the first match in child order, or null if nothing
     * matches.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    @Test
    fun landscapeActionTapSpawnsABalloon() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            // The sample landscape is selected so that the landscape actions button has actions to
            // offer.
            host.threadController.post { c.window.selectLandscape("assets://landscape/sample", true) }
            runUntil { screen.landscapeActionsButton.isVisible }
            tap(host, screen.landscapeActionsButton)
            val action = find(screen.hud, "spawnBalloon")!!
            // A non-zero size shows the action was laid out before it is tapped.
            assertTrue(action.width > 0 && action.height > 0)
            val balloons = find(screen.landscapeNest, "balloons") as Container
            val before = balloons.children.size
            tap(host, action)
            // The tap adds at least one child to the "balloons" container.
            assertTrue(balloons.children.size > before)
        }
    }

    @Test
    fun inspectorLiesInItsColumnAndTakesItsOwnTaps() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            val inspector = screen.inspectorFolderController.inspectorView
            val report = screen.reportWeatherButton
            val x = inspector.header.localToGlobal(Vector2(0f, 0f)).x
            // The inspector header starts to the right of the report button's right edge, so the
            // two columns do not overlap.
            assertTrue(x > report.localToGlobal(Vector2(report.width, 0f)).x)
            // The starting state is captured, so the check works whether the inspector begins open
            // or closed.
            val open = inspector.isOpen
            tap(host, inspector.header)
            runUntil { inspector.isOpen != open }
            assertEquals(!open, inspector.isOpen)
            // No toast means the header tap did not reach the report button.
            assertEquals(null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aLongPullDownOnTheLandscapeShowsTheIndicatorAndAsksFreshWeatherAShortOneDoesNot() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            val indicator = screen.refreshSwitchController.getOrCreateView()
            // Counts the server's /weather/ requests. The list is read under its lock because the
            // server records requests on its own thread.
            fun weatherAsked() = synchronized(server.requests) { server.requests.count { it.startsWith("/weather/") } }
            /** A drag of [dp] down the middle of the landscape: the indicator's alpha while held. */
            fun pull(dp: Float): Float {
                // The alpha is read inside the posted block, between the move and the up, so it is
                // the value while the finger is still held.
                var alpha = 0f
                val x = screen.width / 2
                val y = screen.height * 0.6f
                host.threadController.post {
                    host.stage.dispatchMotionEvent(RsMotionEvent(0, x, y, 0))
                    // A down (0), a move (2) of dp times the display density in pixels, then an up
                    // (1), all posted as one block.
                    host.stage.dispatchMotionEvent(RsMotionEvent(2, x, y + dp * Display.getDensity(), 0))
                    alpha = indicator.alpha
                    host.stage.dispatchMotionEvent(RsMotionEvent(1, x, y + dp * Display.getDensity(), 0))
                }
                runFor(2)
                return alpha
            }
            // Waits for the startup weather load to end, so the baseline count is not raised by it
            // afterwards.
            runUntil { !host.getModel().isWeatherLoading() }
            val asked = weatherAsked()
            // A 20 dp pull leaves the indicator below full alpha and sends no weather request.
            assertTrue(pull(20f) < 1f)
            assertEquals(asked, weatherAsked())
            // A 100 dp pull brings the indicator to full alpha and triggers a fresh weather
            // request.
            assertTrue(pull(100f) >= 1f)
            runUntil { weatherAsked() > asked }
            assertTrue(weatherAsked() > asked)
            // a tap after that long pull asks nothing more
            runUntil { !host.getModel().isWeatherLoading() }
            val pulled = weatherAsked()
            host.threadController.post {
                host.stage.dispatchMotionEvent(RsMotionEvent(0, screen.width / 2, screen.height * 0.6f, 0))
                host.stage.dispatchMotionEvent(RsMotionEvent(1, screen.width / 2, screen.height * 0.6f, 0))
            }
            runFor(2)
            assertEquals(pulled, weatherAsked())
            // a new rest point while the indicator slides back moves it there sideways too
            var x = 0f
            host.threadController.post {
                host.stage.dispatchMotionEvent(RsMotionEvent(0, screen.width / 2, screen.height * 0.6f, 0))
                host.stage.dispatchMotionEvent(RsMotionEvent(2, screen.width / 2, screen.height * 0.6f + 40 * Display.getDensity(), 0))
                host.stage.dispatchMotionEvent(RsMotionEvent(1, screen.width / 2, screen.height * 0.6f + 40 * Display.getDensity(), 0))
                // setTarget is called while the indicator slides back, and its x moves to the new
                // target right away.
                screen.refreshSwitchController.setTarget(screen.width / 4, screen.hud.getTopOffset())
                x = indicator.x
            }
            runFor(1)
            assertEquals(screen.width / 4, x)
        }
    }

    @Test
    fun aSidewaysDragOrPinchEditsTheFramingSaveKeepsItAndRestorePutsItBack() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            val edit = screen.landscapeViewButtonsController
            runUntil { screen.landscapeNest.landscape.hasView() }
            // The viewport content whose x and scaleX the drags below change.
            val content = screen.landscapeNest.landscape.getViewport().getContent()
            /** One finger down in the landscape, then moves of (dx in dp, span between two fingers), then up. */
            fun drag(vararg moves: Pair<Float, Float>) {
                val x = screen.width / 2
                val y = screen.height * 0.6f
                host.threadController.post {
                    host.stage.dispatchMotionEvent(RsMotionEvent(0, x, y, 0))
                    // Each move shifts the finger by dx dp and passes span, the distance between
                    // two fingers, as the fifth argument. A span of 0 means one finger.
                    for ((dx, span) in moves) host.stage.dispatchMotionEvent(RsMotionEvent(2, x + dx * Display.getDensity(), y, 0, span))
                    host.stage.dispatchMotionEvent(RsMotionEvent(1, x, y, 0))
                }
                runFor(1)
            }
            // Finds an edit button by its label text and fails if no button has that label.
            fun button(label: String) = edit.container.children.first { (it as RsButton).getLabel().getText() == label }
            // a short move neither pans nor shows the buttons
            drag(4f to 0f)
            assertFalse(edit.isExpanded)
            assertEquals(0f, content.x)
            // A 100 dp move pans the content to the right and shows the edit buttons.
            drag(100f to 0f)
            assertTrue(edit.isExpanded)
            val panned = content.x
            assertTrue(panned > 0f)
            runFor(1)
            tap(host, button("Save"))
            assertFalse(edit.isExpanded)
            // Save collapses the buttons and keeps the panned x.
            assertEquals(panned, content.x)
            // a pinch to twice the fingers' distance doubles the scale
            drag(0f to 100f, 0f to 200f)
            assertTrue(edit.isExpanded)
            // The span goes from 100 to 200 in a single drag, so the scale is 200 / 100 = 2.
            assertEquals(2f, content.scaleX)
            runFor(1)
            tap(host, button("Restore view"))
            assertFalse(edit.isExpanded)
            // Restore animates the scale back to 1 and keeps the pan that Save stored.
            runUntil { content.scaleX == 1f }
            assertEquals(panned, content.x)
            // after a minimize the buttons go at once; the next edit shows them again
            drag(100f to 0f)
            runFor(1)
            // The minimize transition starts just before the Save tap, and the buttons' container
            // then hides at once.
            host.threadController.post { edit.startMinimizeTransition() }
            tap(host, button("Save"))
            assertFalse(edit.container.isVisible)
            drag(100f to 0f)
            runFor(1)
            // A new edit after the minimize shows the buttons again.
            assertTrue(edit.isExpanded && edit.container.isVisible)
        }
    }

    @Test
    fun forecastTilesShowTheDaysTemperaturesFromTheForecast() {
        startMain().use { c ->
            val panel = c.host.screen.forecastPanelController.getView()
            val tiles = panel.children.filterIsInstance<DayTile>()
            fun range(tile: DayTile) = tile.children.filterIsInstance<TextField>()[1].getText()
            // Tiles show "--" until the forecast arrives, so this waits for the second tile's
            // range to change.
            runUntil { range(tiles[1]) != "--" }
            // The range has two lines, each an optional minus sign, digits and a degree sign.
            assertTrue(range(tiles[1]), range(tiles[1]).matches(Regex("-?\\d+°\n-?\\d+°")))
            // the forecast reaches three days ahead: the last days have no values
            assertEquals("--", range(tiles.last()))
            // real text sizes: every day's tile is on the panel, and a tap on a tile selects its day
            assertTrue(tiles.last().x + tiles.last().width <= panel.width)
            assertTrue(tiles[2].height > 0)
            // The tap selects the third tile's day and deselects the first.
            tap(c.host, tiles[2])
            runUntil { tiles[2].isSelected() }
            assertFalse(tiles[0].isSelected())
        }
    }

    /**
     * A phone-sized portrait screen overrides the class's tablet qualifiers for this test only.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun phoneForecastTilesHoldTheirTemperatures() {
        startMain().use { c ->
            val tile = c.host.screen.forecastPanelController.getView().children.filterIsInstance<DayTile>()[1]
            val range = tile.children.filterIsInstance<TextField>()[1]
            runUntil { range.getText() != "--" }
            // The range text is no wider than its tile.
            assertTrue("${range.width} > ${tile.width}", range.width <= tile.width)
        }
    }

    @Test
    fun theLandscapeButtonKeepsItsSizeOnceBackOnTheStage() {
        startMain().use { c ->
            val host = c.host
            val button = host.screen.landscapeButton
            val before = button.getMinWidth()
            host.threadController.post {
                val parent = button.parent!!
                // The button is removed and re-added three times. Its minimum width must stay
                // within 0.01 of the width before.
                repeat(3) { parent.removeChild(button); parent.addChild(button) }
            }
            runFor(1)
            assertEquals(before, button.getMinWidth(), 0.01f)
        }
    }

    @Test
    fun anAlertTapWhoseReportIsGoneOpensNothing() {
        startMain().use { c ->
            val host = c.host
            // The AlertButton is built here with no report behind it, and tapping it starts no
            // activity.
            host.threadController.post { AlertButton(host).tapAction() }
            runFor(1)
            assertEquals(null, shadowOf(c.get()).nextStartedActivity)
        }
    }

    @Test
    fun rightToLeftTheHiddenLiveButtonLiesPastTheRightEdge() {
        val locale = Locale.getDefault()
        // The default locale is switched to Arabic for a right-to-left layout and restored in
        // finally, so later tests keep the original locale.
        Locale.setDefault(Locale("ar"))
        try {
            startMain().use { c ->
                val screen = c.host.screen
                assertFalse(screen.liveButtonController.isVisible())
                // In right-to-left layout, the hidden live button is parked at or past the
                // screen's right edge instead of left of x 0.
                assertTrue(screen.liveButtonController.container.x >= screen.width)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
