/*
 * Checks location lookup, selection and home resolution against a LoopbackServer. setUp starts the
 * server after ModelTests.setUp and a LocationInfoCollection load, and tearDown stops it after
 * each test. Tasks are driven to their end with ModelTests.run and asynchronous model work with
 * waitFor, so each assertion sees finished state.
 */
package location

import loopback.LoopbackServer
import moment.MomentModel
import moment.MomentModelDelta
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.DeltaEvent
import yo.lib.mp.model.LocationManager
import yo.lib.mp.model.ModelTests
import yo.lib.mp.model.ModelTests.run
import yo.lib.mp.model.ModelTests.waitFor

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private lateinit var server: LoopbackServer

    @Before
    fun setUp() {
        ModelTests.setUp()
        LocationInfoCollection.load()
        server = LoopbackServer().start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun locationInfoIsFetchedFromTheLocationServerAndStored() {
        val request = LocationInfoRequest("524901").also { it.source = "app" }
        val task = run(LocationInfoLoadTask(request)) as LocationInfoLoadTask
        assertEquals("Moscow", task.getInfo()?.name)
        // single() also fails if more than one request reached the server, so the load makes
        // exactly one call, with the id and source as query parameters.
        assertEquals("/location/info?id=524901&source=app", server.requests.single())
        // Loading the collection again before reading it shows the info was stored, not only
        // handed back by the task.
        LocationInfoCollection.load()
        assertTrue(LocationInfoCollection.get("524901").isCisRegion())

        // An id the server does not know ends the task with an error and leaves nothing in the
        // collection.
        val missing = run(LocationInfoLoadTask(LocationInfoRequest("1")))
        assertNotNull(missing.error)
        assertNull(LocationInfoCollection.find("1"))
    }

    @Test
    fun selectingALocationTakesItsTimeZoneAndLoadsItsWeather() {
        val model = MomentModel()
        val deltas = ArrayList<MomentModelDelta>()
        model.onChange.add { deltas.add((it as DeltaEvent).delta as MomentModelDelta) }
        var selected = false
        model.selectLocation("5128581") { selected = true }
        // Selection finishes asynchronously. The wait holds until the callback has run, current
        // weather has a load time and the forecast has an interval.
        waitFor { selected && model.weather.currentLoader.lastLoadTime > 0 && model.weather.forecast.findLastInterval() != null }
        assertEquals("New York", model.location.info.name)
        assertEquals(-5f, model.moment.timeZone)
        // A time zone of -5 puts local time 5 hours behind: for a time of 18000000 ms, localTime
        // is 0.
        assertEquals(model.moment.time - 5 * 3600000L, model.moment.localTime)
        assertEquals(12.5f, model.weather.current.temperature.getValue())
        // The first delta marks everything as changed and the last marks a weather change.
        assertTrue(deltas.first().all && deltas.last().weather)

        // With the server stopped, a fresh load of current weather must end in an error.
        server.stop()
        val failed = run(model.weather.currentLoader.createLoadTask(true, 60000L, false))
        assertNotNull(failed.error)
    }

    @Test
    fun homeIsTheFixedHomeElseTheIpLocationUntilConfirmed() {
        val manager = LocationManager()
        // HOME resolves to nothing before IP detection. After it, HOME resolves to the IP
        // location, which is also the suggested one.
        assertNull(manager.resolveId(LocationManager.HOME))
        run(manager.detectIpLocation())
        assertEquals(LoopbackServer.HOME_ID, manager.resolveId(LocationManager.HOME))
        assertEquals(LoopbackServer.HOME_ID, manager.getSuggestedLocation()?.getLocationId())
        val moscow = run(LocationInfoLoadTask(LocationInfoRequest("524901"))) as LocationInfoLoadTask
        // A first location info takes over HOME. Choosing a home explicitly then wins and clears
        // the suggestion.
        manager.setFirstLocationInfo(moscow.getInfo())
        assertEquals("524901", manager.resolveId(LocationManager.HOME))
        manager.selectHome(LocationInfoCollection.get(LoopbackServer.HOME_ID))
        assertEquals(LoopbackServer.HOME_ID, manager.resolveId(LocationManager.HOME))
        assertNull(manager.getSuggestedLocation())
    }
}
