/*
 * Checks what the main window does each time the user returns to it. Tests pause and stop
 * MainActivity, let simulated minutes pass, optionally deliver a new intent, start it again, and
 * then wait with waitUntil while the app runs. The behaviours covered are the weather reload
 * rules, the premium landscape trial countdown and its notice, the save landscape dialog, choosing
 * a landscape through the organizer result, and the home location after a pause. Tests that write
 * the shared landscape, location or options stores undo their changes in finally blocks.
 */
package app.window

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import appcore.ContextHolder
import androidx.appcompat.app.AlertDialog
import guide.LandscapeTrialGuide
import json.JsonUtils
import launcher.runFor
import launcher.startMain
import launcher.window
import location.LocationInfo
import location.LocationInfoCollection
import loopback.LoopbackServer
import main.IntentUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import time.TimeUtil
import yo.activity.MainActivity
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import yo.app.HostDelegate
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File
import java.time.Duration

/**
 * What the window does when the user enters it, run from MainActivity. TimeUtil is instrumented so that it reads
 * the looper's simulated clock (set to now before each test): idling the main looper lets minutes pass.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["time.TimeUtil"])
class WindowEntryTest {
    /**
     * Started when the test instance is built, so it is up before setClockToNow and before any
     * activity starts.
     */
    private val server = LoopbackServer().start()

    @Before
    fun setClockToNow() {
        // Moves the simulated clock to the real current time, so TimeUtil.now stays close to the
        // wall-clock values that the trial and lastSessionTime setups subtract from.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs the app one step between checks and fails with "timed out" after 60 seconds. The
     * deadline uses the wall clock, not the simulated clock that the tests move forward.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            runFor(1)
        }
    }

    /**
     * The cast fails if there is no latest dialog or if it is not an AlertDialog.
     */
    private val latestDialog: AlertDialog
        get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun staleWeatherIsReloadedOnEntryButNotWithinFiveMinutesOfAnIntentWithFreshWeather() {
        startMain().use { c ->
            val loader = c.window.getModel().getMomentModel().weather.currentLoader
            // Counts only current weather requests, and reads the server's log under the log's own
            // lock.
            fun requests() = synchronized(server.requests) { server.requests.count { it.startsWith("/weather/current") } }
            // Leaves and returns after the given minutes of simulated time. The order is stop,
            // idle the looper clock, hand over the intent if there is one, then start and resume,
            // so the entry logic sees the gap.
            fun enterAfter(minutes: Long, intent: Intent? = null) {
                c.pause().stop()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
                intent?.let { c.newIntent(it) }
                c.start().resume()
                runFor(1)
            }
            waitUntil { loader.lastLoadTime > 0 }
            val firstLoad = loader.lastLoadTime
            val before = requests()
            // Five minutes after the first load the weather is still fresh and no reload happens.
            // Six more minutes make eleven in total, so the next entry reloads.
            enterAfter(5)
            assertEquals(firstLoad, loader.lastLoadTime)
            enterAfter(6)
            waitUntil { loader.lastLoadTime > firstLoad }
            val secondLoad = loader.lastLoadTime
            // The fresh weather extra must stop the reload even though eleven minutes have passed.
            // Six minutes later the weather counts as stale again.
            enterAfter(11, Intent(c.get(), MainActivity::class.java).putExtra(IntentUtils.EXTRA_FRESH_WEATHER, true))
            assertEquals(secondLoad, loader.lastLoadTime)
            enterAfter(6)
            waitUntil { loader.lastLoadTime > secondLoad }
            // Only the two reloads add current weather requests. The two skipped entries add none.
            assertEquals(before + 2, requests())
        }
    }

    @Test
    fun premiumLandscapeTrialCountsDownADayAndShowsItsNotice() {
        // Builds a premium STREET landscape with two trial days whose trial started 25 hours ago,
        // and sets it as the home location's landscape. On start, the window should then use up
        // one trial day.
        val street = LandscapeInfo(NativeLandscapeIds.STREET)
        street.manifest = LandscapeManifest(checkNotNull(JsonUtils.parse("""{"name":"street","premium":true}""")))
        street.trialDaysCounter = 2
        street.trialTimestamp = TimeUtil.now() - 25 * 3600000L
        LandscapeInfoCollection.put(street)
        LandscapeInfoCollection.apply()
        val london = """{"id":"${LoopbackServer.HOME_ID}","name":"London","timeZone":0,"landscapeId":"${street.id}"}"""
        LocationInfoCollection.store(LocationInfo(checkNotNull(JsonUtils.parse(london))))
        try {
            startMain().use { c ->
                val info = LandscapeInfoCollection.get(street.id)
                // One day has been spent, so the counter goes from 2 to 1. The trial guide must
                // name this landscape, and its text must match the dialog message.
                assertEquals(1, info.trialDaysCounter)
                val guide = c.window.guideController.currentGuide as LandscapeTrialGuide
                assertEquals(street.id, guide.landscapeId)
                assertEquals(guide.getText(), latestDialog.findViewById<TextView>(android.R.id.message)?.text.toString())
            }
        } finally {
            // Clears the home landscape and stores a manifest without the premium flag, so the
            // trial does not carry into other tests.
            LocationInfoCollection.get(LoopbackServer.HOME_ID).landscapeId = null
            LandscapeInfoCollection.get(street.id).manifest = LandscapeManifest(checkNotNull(JsonUtils.parse("""{"name":"street"}""")))
        }
    }

    @Test
    fun saveLandscapeDialogStartsTheFolderWizard() {
        startMain().use { c ->
            c.window.showSaveLandscapeDialog()
            // The positive button must ask Android for a document tree, which is the folder
            // picker.
            latestDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            runFor(1)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(c.get()).nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun aChosenLandscapeIsKeptOnlyOnceLoadedAndAFreeOneOffersNoTrial() {
        startMain().use { c ->
            fun choose(id: String) {
                // Passes the choice into the fragment in the container as the organizer's result,
                // then lets the app run for a while.
                val data = Intent().putExtra(HostDelegate.EXTRA_LANDSCAPE_ID, id)
                c.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.onActivityResult(HostDelegate.REQUEST_LANDSCAPE, Activity.RESULT_OK, data)
                runFor(5)
            }
            fun kept() = LocationInfoCollection.get(LoopbackServer.HOME_ID).landscapeId
            val before = kept()
            // An unknown id must leave the home's landscape unchanged. A known id is kept only
            // once it has loaded, so the test waits for that.
            choose("no-such-landscape")
            assertEquals(before, kept())
            choose(NativeLandscapeIds.DEFAULT)
            waitUntil { kept() == NativeLandscapeIds.DEFAULT }
            assertFalse(c.window.guideController.currentGuide is LandscapeTrialGuide)
        }
    }

    @Test
    fun afterALongPauseTheHomeIsBothSelectedAndShown() {
        // Stores London as the home and selects another location id. lastSessionTime is written as
        // 180000 ms before now and the options are reloaded, so the app starts after a
        // three-minute pause. The home is then expected to be selected and shown.
        val london = LocationInfo(checkNotNull(JsonUtils.parse("""{"id":"${LoopbackServer.HOME_ID}","name":"London","timeZone":0}""")))
        LocationInfoCollection.store(london)
        YoModel.locationManager.setFirstLocationInfo(london)
        YoModel.locationManager.selectLocation("524901", false)
        YoModel.locationManager.commit()
        val options = File(ContextHolder.context.filesDir, "options.json")
        options.writeText("{\"app\":{\"lastSessionTime\":${TimeUtil.now() - 180000L}}}")
        Options.load()
        try {
            startMain().use { c ->
                assertEquals("#home", YoModel.locationManager.getSelectedId())
                assertEquals("#home", c.window.getModel().getLocation().getId())
            }
        } finally {
            // Removes the written options and reloads them, so other tests start from default
            // options.
            options.delete()
            Options.load()
        }
    }
}
