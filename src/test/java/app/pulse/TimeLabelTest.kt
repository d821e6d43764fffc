/*
 * Starts the main activity against a local LoopbackServer and reads the time indicator's label
 * from the host's HUD. Each test posts its change to the host's thread controller and then calls
 * runFor, so the posted work has run before the display objects are read. The first test switches
 * the system 12/24 setting and pins the moment. The second enables the date and styles a TimeLabel
 * that was never added to the stage. The third swaps in a custom label.
 */
package app.pulse

import android.provider.Settings
import launcher.runFor
import launcher.startMain
import launcher.window
import loopback.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import text.TextField
import time.Moment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp")
class TimeLabelTest {
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theHudClockShowsTheMomentIn12And24HourFormats() {
        startMain().use { c ->
            val host = c.window.getHost()
            val label = host.screen.timeIndicatorController.indicator.timeLabel
            // The hour, colon, minutes and am/pm marker ("-" while hidden) at 15:07 local time.
            fun show(format: String): List<String> {
                // The TIME_12_24 setting is written before the moment is set, so the posted
                // setInstantMoment re-renders the label in the new format.
                Settings.System.putString(c.get().contentResolver, Settings.System.TIME_12_24, format)
                host.threadController.post {
                    val tz = host.getModel().getMomentModel().moment.timeZone
                    // The instant is shifted back by the zone in hours times 3,600,000 ms so the
                    // clock reads the same local time whatever zone the model has. For example,
                    // zone 3 gives 1720019220000 - 10800000 = 1720008420000.
                    val time = 1720019220000L - (tz * 3600000L).toLong() // 2024-07-03 15:07 UTC
                    host.getModel().getMomentController().setInstantMoment(Moment(time, tz, false))
                }
                runFor(1)
                // Only the first four children are read. A hidden child maps to "-", which lets
                // the 24-hour case show that the am/pm slot is switched off rather than empty.
                return label.children.take(4).map { if (it.isVisible) (it as TextField).getText() else "-" }
            }
            assertEquals(listOf("3", ":", "07", "pm"), show("12"))
            assertEquals(listOf("15", ":", "07", "-"), show("24"))
        }
    }

    @Test
    fun theDateTakesTheHighlightFontAndAnAltStyleOffStageWaitsForTheStage() {
        startMain().use { c ->
            val host = c.window.getHost()
            val label = host.screen.timeIndicatorController.indicator.timeLabel
            var offStage: Result<Unit>? = null
            host.threadController.post {
                label.setDateEnabled(true)
                // runCatching keeps any exception thrown on the host thread, and the assertion
                // below prints it as its message. A TimeLabel built here has no parent, so this
                // call exercises styling before any stage exists.
                offStage = runCatching { TimeLabel(host.getModel().getMomentModel().moment).setAltStyle(true) }
            }
            runFor(1)
            // Once the date is enabled, the label's first child is expected to use the stage's
            // highlight font.
            assertSame(host.stage.uiManager.fonts.highlight(), (label.children[0] as TextField).getFontStyle())
            assertTrue(offStage.toString(), offStage!!.isSuccess)
        }
    }

    @Test
    fun aCustomLabelTakesTheIndicatorsPlace() {
        startMain().use { c ->
            val host = c.window.getHost()
            val indicator = host.screen.timeIndicatorController.indicator
            val custom = Container()
            host.threadController.post { indicator.setCustomLabel(custom) }
            runFor(1)
            // Passing the container to setCustomLabel makes the indicator its parent.
            assertSame(indicator, custom.parent)
        }
    }
}
