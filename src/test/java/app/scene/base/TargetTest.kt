/*
 * Builds a VillageLandscape from inline JSON with point 2 at (100, 450), a road level at z 300,
 * and a bench level at z 400 that is the main level. An Animal and an ActionContext are set up so
 * Targets can be resolved against them. The first test checks LevelId neighbours and the season
 * controller's level links, transitions, x ranges and gates. The second test moves the cat along x
 * and checks which approach offset and side a node Target picks, and which source resolveZ uses
 * for z.
 */
package app.scene.base

import animal.Animal
import landscape.LandscapeInfoHelper.LevelId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.spine.SpineManager
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.ActorView

/** Village levels and points from village.json, and where targets send an actor. */
@RunWith(RobolectricTestRunner::class)
class TargetTest {
    /**
     * These fields are rebuilt for each test method, so the cat's x, level and direction never
     * carry over from one test to the next.
     */
    private val land = VillageLandscape("assets://village").apply {
        lifePart.load(
            """{"points": {"2": [100, 450]}, "main": "bench", "levels": [
            {"id": "road", "z": 300, "start": -500, "end": 500, "up": ["walk/up", true]},
            {"id": "bench", "z": 400, "start": -400, "end": 400, "down": ["walk/down", false], "gates": [{"x": 200, "rules": [4]}]}]}"""
        )
    }
    private val view = ActorView(land)
    private val cat = object : Animal(view, SpineObject(null, SpineManager())) {}
    private val s = ActionContext("t", cat)

    @Test
    fun levelsComeFromTheVillageDataAndLinkUpAndDown() {
        assertEquals(LevelId.TREE, LevelId.BENCH.neighbor(3))
        assertEquals(LevelId.UNDEF, LevelId.ROAD.neighbor(4))
        assertEquals(LevelId.UNDEF, LevelId.BACKYARD.neighbor(3))
        assertEquals(LevelId.TREE, LevelId.fromId("tree"))
        val levels = land.lifePart.seasonController
        val bench = levels.mainLevel()
        assertEquals(LevelId.BENCH, bench.levelId)
        assertEquals(levels[LevelId.ROAD], bench.lowerLevel)
        // The road's "up" entry ["walk/up", true] becomes its upperTransition, with from set to
        // "walk/up" and to set to true.
        assertEquals("walk/up true", levels[LevelId.ROAD].upperTransition!!.run { "$from $to" })
        // xFor(1) gives the bench's start of -400 from the JSON.
        assertEquals(-400f, bench.xFor(1), 0f)
        assertEquals(4, bench.gates().single().rules.single().kind)
        cat.levelId = LevelId.ROAD
        // Setting the level moves the cat to that level's z, which is 300 for the road.
        assertEquals(300f, cat.worldZ, 0f)
    }

    @Test
    fun targetsPickTheNearerApproachAndResolveZByNodeThenZThenLevel() {
        cat.worldX = 0f
        val node = Target(2).apply { offsets = arrayOf(-30f, 30f) }
        // Point 2 is at x 100, so the offsets give approaches at 70 and 130. From x 0 the nearer
        // one is 70, at distance 70, and the side is 2.
        assertEquals(70f to 2, node.resolvePosition(s))
        cat.worldX = 200f
        // From x 200, 130 is at distance 70 and 70 is at distance 130, so 130 is picked and the
        // side becomes 1.
        assertEquals(130f to 1, node.resolvePosition(s))
        node.side = 2
        // A fixed side overrides the side picked from the approach but keeps the nearer x of 130.
        assertEquals(130f to 2, node.resolvePosition(s))
        assertEquals(450f, node.resolveZ(s), 0f)
        // An explicit z wins when there is no node. A level gives that level's z, and UNDEF has no
        // level, so it throws.
        assertEquals(10f, Target(5f, 10f).resolveZ(s), 0f)
        assertEquals(300f, Target(5f, LevelId.ROAD).resolveZ(s), 0f)
        assertThrows(IllegalStateException::class.java) { Target(5f, LevelId.UNDEF).resolveZ(s) }
        cat.worldX = 0f
        // From x 0, a target at -20 lies on side 1, the same side that 130 got from x 200.
        assertEquals(1, Target(-20f, 10f).resolveWithZ(s).second)
        // a node target is ahead by the same point that the approach takes: its node x and offset
        cat.worldX = 110f
        cat.direction = 2
        // At x 110 facing direction 2, the point is node x 100 plus xOffset 20, which is 120. That
        // lies ahead on the side whose approach from x 0 gave 2.
        assertTrue(Target(2).apply { xOffset = 20f }.isAhead(s))
    }
}
