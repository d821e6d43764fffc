/*
 * Builds the street landscape on the GL thread, shows it in a LandscapeNest on the renderer's
 * stage, and sets the moment to a July noon, outside winter. It then switches the place's weather
 * by selecting a location served by LoopbackServer and forcing a reload of the current weather.
 * For each forest tree it reads how many Snowfall children the tree holds and whether its body is
 * visible.
 */
package village.trees

import appcore.ContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeNest
import launcher.onGl
import location.LocationInfo
import loopback.LoopbackServer
import moment.MomentModel
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Renderer
import street.StreetLandscape
import weather.Snowfall
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The street landscape's forest, shown in the landscape nest on the GL stage, as the weather changes. */
@RunWith(RobolectricTestRunner::class)
class ForestSceneTest {
    private val renderer = Renderer()

    /**
     * Runs f on the GL thread through renderer.onGl and returns its result; every landscape and
     * model access in the test goes through it.
     */
    private fun <T> onGl(f: () -> T): T = renderer.onGl(10, f)

    @Test
    fun aSnowfallOutsideWinterStandsInForTheBodiesOfTheEightTreesButNotTheFirs() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val model = MomentModel().apply { moment.time = LocalDateTime.of(2025, 7, 15, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() }
        val forest = onGl {
            val context = LandscapeContext(renderer, model)
            val task = LandscapeTaskFactory.create(context, NativeLandscapeIds.STREET).also { it.start() }
            renderer.getStage().addChild(LandscapeNest(context).also { it.landscape = task.landscape })
            (task.landscape as StreetLandscape).forest
        }
        val server = LoopbackServer().start()
        /** Per tree: (snowfalls shown, body visible), once the place's weather is loaded. */
        fun weatherAt(id: String): List<Pair<Int, Boolean>> {
            // The load time is taken before the new load starts, so the wait below ends only when
            // a newer load has landed.
            val loaded = onGl { model.weather.currentLoader.lastLoadTime }
            onGl {
                model.location.select(LocationInfo(Json.parseToJsonElement("""{"id": "$id"}""").jsonObject))
                model.weather.currentLoader.createLoadTask(true, 60000L, false).start()
            }
            val end = System.currentTimeMillis() + 60000
            // Polls every 20 ms for up to 60 s; if the time runs out, the assertion fails the test
            // instead of hanging.
            while (onGl { model.weather.currentLoader.lastLoadTime } == loaded) assertTrue(System.currentTimeMillis() < end).also { Thread.sleep(20) }
            return onGl { forest.parts.map { t -> Pair(t.getContainer().children.count { it is Snowfall }, t.getContainer().getChildByName("body").isVisible) } }
        }
        // In the snowy place, the first eight parts each gain one Snowfall and hide their body,
        // while the last two keep their body and get no snowfall.
        assertEquals(List(8) { Pair(1, false) } + List(2) { Pair(0, true) }, weatherAt(LoopbackServer.SNOWY_ID))
        // Going back to the home place removes the snowfalls and shows all ten bodies again.
        assertEquals(List(10) { Pair(0, true) }, weatherAt(LoopbackServer.HOME_ID))
        server.stop()
    }
}
