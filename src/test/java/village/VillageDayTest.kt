package village

import app.scene.base.GardenActorFactory
import app.scene.base.VillageLandscape
import app.scene.base.VillageLifePart
import app.spine.SpineActor
import launcher.runFor
import launcher.startMain
import launcher.window
import loopback.LoopbackServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** The village's day as the user sees it, from MainActivity's start: the cast and props on the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class VillageDayTest {
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * use closes the started activity once f returns, even on failure.
     */
    private fun <T> village(f: (VillageLifePart) -> T): T = startMain().use { c -> f((c.window.preloadTask!!.landscape as VillageLandscape).lifePart) }

    @Test
    fun theHorseTractorCowStoolPigAndGrandmaStandAtTheirVillagePoints() = village { life ->
        runFor(5)
        val actors = life.stage.children.filterIsInstance<SpineActor>().associateBy { it.name }
        val points = mapOf("horse" to GardenActorFactory.HORSE_POINT, "tractor" to GardenActorFactory.TRACTOR_POINT, "cow" to GardenActorFactory.COW_POINT,
            "stool" to GardenActorFactory.STOOL_POINT, "pig" to GardenActorFactory.HOME_POINT, "grandma" to GardenActorFactory.HOME_POINT)
        for ((name, i) in points) {
            val a = actors.getValue(name)
            val p = life.navigation.node(i).position
            // grandma may already be on her way out of the door
            if (name != "grandma") assertTrue("$name ${a.worldX} ${a.worldZ}", abs(p.x - a.worldX) < 0.01f && abs(p.y - a.worldZ) < 0.01f)
        }
        // no actor of the village, shown or hidden, sits at a non-finite place
        val offPlace = actors.values.filter { !(it.screenX.isFinite() && it.screenY.isFinite()) }.map { it.name }
        assertTrue("$offPlace", offPlace.isEmpty())
        assertTrue(life.stage.width.isFinite() && life.stage.height.isFinite())
    }

    @Test
    fun theDogComesIntoViewDigsAndAfterItsExitComesBack() = village { life ->
        val dog = life.dog!!
        val clips = HashSet<String>()
        var shown = 0
        var inView = false
        // half an hour, polled every simulated second: the dog may lie about in the view for a long while
        for (i in 0 until 1800) {
            runFor(1)
            // In view means visible with screenX between 0 and the view width.
            val now = dog.isVisible && dog.screenX in 0f..life.tree.getProjection().viewWidth
            // Counts entries into view. shown >= 2 means the dog came back after leaving.
            if (now && !inView) shown++
            inView = now
            if (now) clips.add(dog.trackNames[0])
            if (shown >= 2 && clips.any { it.startsWith("scene/digs/") }) break
        }
        assertTrue("$shown $clips", shown >= 2 && clips.any { it.startsWith("scene/digs/") })
    }

    @Test
    fun theCatsVisitEndsAfterItsExitWithTheCatHiddenAndALaterVisitBringsItBack() {
        var last = ""
        // now and then grandma's calls to play keep the cat on the tree level for the whole hour: then a new village
        repeat(3) {
            last = village { life ->
                val cat = life.cat
                val width = life.tree.getProjection().viewWidth
                var seen = false
                var ended = false
                // an hour, polled every simulated second
                for (i in 0 until 3600) {
                    runFor(1)
                    val inView = cat.isVisible && cat.screenX in 0f..width
                    // An empty result means success: the cat came back into view after its visit
                    // ended.
                    if (ended && inView) return@village ""
                    seen = seen || inView
                    // The visit ends when the cat, once seen, has no script. It must then be
                    // hidden.
                    if (seen && !ended && cat.getScript() == null) {
                        assertTrue("${cat.screenX}", !cat.shown && !cat.isVisible)
                        ended = true
                    }
                }
                "seen $seen, visit ended $ended"
            }
            if (last.isEmpty()) return
        }
        fail(last)
    }
}
