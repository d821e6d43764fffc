/*
 * Builds MainActivity with a landscape already marked chosen and runs it, then checks the ad paths
 * of a free licence. The banner stub stays visible and the post-splash ad is past. The
 * interstitial and app-open calls reach their close callbacks without showing an ad. A key-marked
 * landscape action opens a rewarded-video dialog, and its effect follows only when the reward is
 * granted.
 */
package yo.app.view.ads

import app.balloon.Balloon
import app.pulse.KeyHint
import app.window.MainWindow
import launcher.runFor
import loopback.LoopbackServer
import main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import time.TimeUtil
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.GeneralOptions
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.options.AdsSettings

/** The ad slots of a free licence, run from MainActivity: the ad network stand-in never fills. */
@RunWith(RobolectricTestRunner::class)
class WindowAdsTest {
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * The landscape-chosen flag is set before the activity is built so that startup reads it;
     * runFor(10) then lets the app run for ten simulated seconds before the window is read from
     * the fragment.
     */
    private fun startWindow(): MainWindow {
        GeneralOptions.setLandscapeChosen(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runFor(10)
        return (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment).window
    }

    @Test
    fun freeStartKeepsTheBannerStubAndGoesPastThePostSplashAd() {
        val window = startWindow()
        assertTrue(window.bannerController!!.isStubVisible)
        // A set display timestamp and no due post-splash ad show that startup has already gone
        // past that ad.
        assertFalse(TimeUtil.isUnset(AdsSettings.psiDisplayTimestamp))
        assertFalse(window.isPsiDisplayDue)
        assertTrue(window.isReady())
        var closed = false
        // With no ad to show, the close callback runs before the call returns, so closed is
        // already true on the next line.
        PopupAdController(window).showYoInterstitial { closed = true }
        assertTrue(closed)
    }

    /**
     * Depth-first search that checks o first, then each child in order, and returns the first
     * object with the name, or null if there is none.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    @Test
    fun keyMarkedActionOffersAVideoAndRunsOnlyOnAGrant() {
        val window = startWindow()
        val screen = window.uiStage
        // Landscape selection and opening the actions menu are posted to the window's thread
        // controller, and runFor gives them time to take effect.
        window.getThreadController().post { window.selectLandscape("assets://landscape/sample", true) }
        runFor(3)
        window.getThreadController().post { screen.openLandscapeActions() }
        runFor(1)
        val fiesta = find(screen.hud, "fiesta") as KeyHint
        assertTrue(fiesta.isKeyVisible())
        val balloons = find(screen.landscapeNest, "balloons") as Container
        val dialogs = screen.landscapeNest.getDialogController()
        // The first pass refuses by watching with nothing to play; the second grants REWARDED.
        // Either way the dialog closes, but only the grant launches fiesta balloons.
        for (grant in listOf(false, true)) {
            fiesta.onClick.dispatch(fiesta)
            runFor(1)
            val dialog = dialogs.openDialog!!
            if (grant) dialog.controller.viewModel.finish(RewardedVideoResult(RewardedVideoResult.REWARDED)) else dialog.watch()
            runFor(1)
            assertFalse(dialog.isOpen())
            // A balloon may also come on its own (10% at attach); only the fiesta's are counted.
            assertEquals(grant, balloons.children.any { (it as? Balloon)?.isFiesta == true })
        }
    }

    @Test
    fun appOpenAdOwnerShowsNoAdAndGoesOn() {
        var closed = false
        // The activity is only built, not set up, and the callback still fires because there is no
        // ad to show.
        AppOpenAdOwner().showAd(Robolectric.buildActivity(MainActivity::class.java).get()) { closed = true }
        assertTrue(closed)
    }
}
