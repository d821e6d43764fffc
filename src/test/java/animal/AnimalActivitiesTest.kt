package animal

import app.scene.base.LiveVillage
import app.scene.base.Target
import landscape.LandscapeInfoHelper.LevelId
import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A cat of the village roams between its levels through the animal activities. */
@RunWith(RobolectricTestRunner::class)
class AnimalActivitiesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own village and cat.
     */
    private val village = LiveVillage()
    private val cat = village.loadCat()

    @Test
    fun chillGoesToTheRoadGateTransitionTakesTheCatUpToTheBenchThenItExitsTheViewWalkingOrRunning() {
        // The start state and the behaviour are made on the GL thread, and the behaviour is handed
        // back for the runs below.
        val roam = village.onGl {
            cat.levelId = LevelId.ROAD
            cat.worldX = 300f
            object : AnimalBehavior("roam", cat) {}
        }
        // the gate at x 340 leads up only
        village.run(cat, ChillActivity(cat, roam.GateScript(cat.currentLevel.gates()[1])))
        assertEquals(LevelId.BENCH, cat.levelId)
        // The transition sets the bench level and its depth of 700.
        assertEquals(700f, cat.worldZ, 0f)
        // from the bench's right half, facing right, the exit walks out of the view and ends
        village.onGl { cat.worldX = 300f }
        val projection = cat.landscapeView.projection
        val walkOut = roam.ExitScript()
        // The run is capped at 9000 ms and ends as soon as the exit script stops.
        village.run(cat, walkOut, 9000) { !walkOut.isRunning }
        // A projected x beyond the view width means the cat has left past the right edge.
        assertTrue(projection.projectXz(Vector2(cat.worldX, cat.worldZ)).x > projection.viewWidth)
        // elsewhere it runs off the view on its side, and the view reports the exit
        var exited = false
        village.onGl { cat.levelId = LevelId.ROAD; cat.worldZ = 400f; cat.worldX = -100f; cat.direction = 1; cat.onExit.add { exited = true } }
        // as in the cat's day, the exit runs within its behaviour, which ticks it while it runs off
        val leave = village.onGl { object : AnimalBehavior("leave", cat) { override fun onStart() = runScript(ExitScript()) } }
        village.run(cat, leave, 9000) { exited }
        // The cat has to stop within 5 units of the off-view x returned for direction 1.
        assertTrue(cat.worldX < cat.getOffViewportWorldX(1) + 5f)
    }

    @Test
    fun aChillStrollsRestsAsTheCatsDefaultActionAndTheRestEndsSoItGoesOnToItsTarget() {
        // facing away from a target nearer the view's front
        village.onGl { cat.levelId = LevelId.ROAD; cat.worldZ = 500f; cat.worldX = -1000f; cat.direction = 1 }
        // farther than the longest stroll: the cat strolls toward it, then sits or lies, then goes on
        val rests = HashSet<String>()
        val depths = ArrayList<Float>()
        val chill = ChillActivity(cat, Target(1100f, 400f))
        // Every tick records the first track's name up to the first '/' (for example "sit/..."
        // gives "sit") along with the depth.
        village.run(cat, chill, 20000) { rests += cat.trackNames[0].substringBefore('/'); depths += cat.worldZ; chill.isFinished }
        assertTrue("$rests", "sit" in rests || "lie" in rests)
        assertEquals(1100f, cat.worldX, 5f)
        // its strolls keep to the line from its start to the target
        assertTrue("${depths.max()}", depths.all { it in 399f..500.5f })
    }
}
