package app.tablet

import be.GameHost
import launcher.runFor
import launcher.startMain
import launcher.window
import loopback.LoopbackServer
import math.Vector2
import nc.LandscapeLoadTask
import nc.LandscapeTaskFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.ThemeSkin
import time.Moment
import yo.activity.MainActivity
import yo.host.ui.landscape.LandscapeOrganizerActivity
import java.io.File
import java.nio.file.Files

/** The HUD widgets as the tablet screen (AppTabletScreenController2) shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp")
class HudWidgetsTest {
    private val root: File = Files.createTempDirectory("landscapes").toFile()
    private val server = LoopbackServer(root).start()

    @After
    fun stopServer() = server.stop()

    private val ActivityController<MainActivity>.host: GameHost
        get() = window.getHost()

    /** A finger down and up in the middle of [dob], delivered on the GL thread. */
    private fun tap(host: GameHost, dob: DisplayObject) {
        host.threadController.post {
            val p = dob.localToGlobal(Vector2(dob.width / 2, dob.height / 2))
            host.stage.dispatchMotionEvent(RsMotionEvent(0, p.x, p.y, 0))
            host.stage.dispatchMotionEvent(RsMotionEvent(1, p.x, p.y, 0))
        }
        runFor(1)
    }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < end) runFor(1)
    }

    private fun copySample(c: ActivityController<MainActivity>, vararg files: String) {
        File(root, "late").mkdirs()
        for (f in files) File(root, "late/$f").writeBytes(c.get().assets.open("landscape/sample/$f").use { it.readBytes() })
    }

    private fun showMoment(host: GameHost, utcTime: Long) {
        host.threadController.post {
            val tz = host.getModel().getMomentModel().moment.timeZone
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
            assertTrue(live.container.x < 0)
            showMoment(host, moment.time - 3 * 3600000L)
            assertTrue(live.isVisible() && live.button.isActive)
            assertTrue(live.container.x >= 0)
            tap(host, live.button)
            assertTrue(moment.isLive)
            assertFalse(live.isVisible() || live.button.isActive)
            assertTrue(live.container.x < 0)
        }
    }

    @Test
    fun landscapePanelShowsTheLoadErrorAndItsRetryLoadsTheLandscape() {
        startMain().use { c ->
            val host = c.host
            val screen = host.screen
            // The server has the manifest but not yet the photo: the content load fails.
            copySample(c, "manifest.json")
            var task: LandscapeLoadTask? = null
            host.threadController.post { task = LandscapeTaskFactory.create(screen.landscapeNest.context, server.landscapeUrl("late")).also { it.start() } }
            runUntil { task?.isFinished == true }
            val landscape = checkNotNull(task).landscape
            var panel: WallpaperLandscapePanel? = null
            host.threadController.post {
                screen.landscapeController.attach(landscape)
                panel = WallpaperLandscapePanel(screen.landscapeNest).also { screen.hud.addChild(it) }
            }
            runFor(1)
            val box = checkNotNull(panel)
            val (message, progress, retry) = (box.content as LayoutContainer).children
            // its own reload on joining the stage fails again
            runUntil { retry.isVisible }
            assertTrue(box.isVisible && message.isVisible && retry.isVisible && !progress.isVisible)
            assertTrue((message as RsButton).getLabel().getText().startsWith("Landscape"))
            assertEquals("Retry", (retry as RsButton).getLabel().getText())

            // Retry asks the server again; with the files there, the retry timer brings the landscape.
            val asked = server.requests.size
            tap(host, retry)
            runUntil { synchronized(server.requests) { server.requests.drop(asked).any { "/landscapes/late" in it } } && retry.isVisible }
            assertTrue(retry.isVisible)
            copySample(c, "photo.jpg", "mask.png", "water_mask.png")
            runUntil { landscape.contentTask.isFinished }
            assertTrue(landscape.contentTask.isSuccess)
            assertFalse(box.isVisible)
        }
    }

    @Test
    fun hudButtonsTakeTheDarkSchemeAtNight() {
        startMain().use { c ->
            val host = c.host
            val button = host.screen.reportWeatherButton
            val skin = button.getDefaultSkin() as ThemeSkin
            showMoment(host, 1720051200000L + 12 * 3600000L) // 2024-07-04 12:00
            assertFalse(host.stage.uiManager.isDark())
            assertEquals(0.35f, skin.body.alpha)
            assertEquals(1f, button.icon.alpha)
            showMoment(host, 1720051200000L) // 2024-07-04 00:00
            assertTrue(host.stage.uiManager.isDark())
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
            assertEquals("Report weather", ShadowToast.getTextOfLatestToast())
            tap(host, screen.landscapeButton)
            val started = shadowOf(c.get()).nextStartedActivityForResult
            assertEquals(LandscapeOrganizerActivity::class.java.name, started.intent.component?.className)
        }
    }
}
