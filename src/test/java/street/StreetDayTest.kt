/*
 * Starts the full app through the launcher in a 960 × 600 dp landscape configuration, with a
 * loopback server answering network requests, and picks the street landscape on the host's GL
 * thread. After letting the app run, the test checks that the street has traffic. On the same
 * thread it then moves the moment to July, selects the server's snowy location and starts a
 * weather load. Finally it polls until some tree container in the forest holds a Snowfall child.
 */
package street

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import launcher.runFor
import launcher.startMain
import launcher.window
import location.LocationInfo
import loopback.LoopbackServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.Moment
import weather.Snowfall
import java.time.LocalDateTime
import java.time.ZoneOffset
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The street landscape picked in the running app, as a pick does it: on the GL thread. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class StreetDayTest {
    /**
     * One server per test instance, stopped after the test.
     */
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun thePickedStreetRunsItsVehiclesAndWalkersAndSnowsOnItsTreesInASummerSnowfall() {
        startMain().use { c ->
            val window = c.window
            // The landscape pick is posted to the host's thread controller rather than called
            // here, and runFor(30) lets the app carry it out.
            window.getHost().threadController.post { window.selectLandscape(NativeLandscapeIds.STREET, true) }
            runFor(30)
            val street = window.uiStage.landscapeNest.landscape as StreetLandscape
            assertTrue(street.life.vehicles.isNotEmpty() || street.life.walkers.isNotEmpty())
            // The moment model is taken from the preload task's landscape context.
            val model = window.preloadTask!!.landscapeContext.momentModel
            window.getHost().threadController.post {
                // in July: winter trees carry their snow in their skin
                model.moment.assign(Moment(LocalDateTime.of(2025, 7, 15, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), 0f, false))
                model.location.select(LocationInfo(Json.parseToJsonElement("""{"id": "${LoopbackServer.SNOWY_ID}"}""").jsonObject))
                model.weather.currentLoader.createLoadTask(true, 60000L, false).start()
            }
            var n = 0
            // Polls at most 60 times, each time running the app briefly and then sleeping 50 ms,
            // so a missing Snowfall fails the final assert instead of hanging.
            while (n++ < 60 && street.forest.parts.none { t -> t.getContainer().children.any { it is Snowfall } }) {
                runFor(1)
                Thread.sleep(50)
            }
            assertTrue(street.forest.parts.any { t -> t.getContainer().children.any { it is Snowfall } })
        }
    }
}
