/*
 * Runs command scripts on a cat loaded through LiveVillage and placed at depth 700. The run helper
 * wraps the script in an AnimalBehavior whose fillTasks queues the commands and then calls finish.
 * village.run drives the behaviour until it ends, so assertions after run see the finished script.
 * Callbacks write into log as the script reaches them.
 */
package app.actor.action

import animal.AnimalBehavior
import app.scene.base.ActionContext
import app.scene.base.LiveVillage
import app.spine.AnimationOptions
import math.Vector2
import cat.script.CatActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A cat loaded from the village's skeleton files, driven by scripts of commands. */
@RunWith(RobolectricTestRunner::class)
class SpineActorScriptTest {
    private val village = LiveVillage()
    private val cat = village.loadCat().apply { worldZ = 700f }
    private val log = ArrayList<Any>()

    private fun run(fill: ActionContext.() -> Unit) = village.run(cat, object : AnimalBehavior("test", cat) {
        override fun fillTasks() {
            fill()
            finish()
        }
    })

    @Test
    fun walksToAPointThenTurnsBackAndStopsExactlyThere() {
        run {
            addCommand(PlayAnimation("idle/default", true))
            // setStop and setExact make the walk end on x 200 itself, so the logged pair can be
            // compared exactly.
            addCommand(GoAction(Vector2(200f, 700f)).apply { setStop(true); setExact(true) })
            addCallback { log.add(Pair(cat.worldX, cat.direction)) }
            addCommand(GoAction(Vector2(120f, 700f)).apply { setStop(true); setExact(true) })
            addCallback { log.add(Pair(cat.worldX, cat.direction)) }
        }
        // Direction changes from 2 to 1 when the second target lies behind the cat.
        assertEquals(listOf(Pair(200f, 2), Pair(120f, 1)), log)
    }

    @Test
    fun aSecondLoadOfTheSameActorGetsItsCallbackOnceTheSkeletonIsIn() {
        val seen = ArrayList<Boolean>()
        val loaded = CountDownLatch(2)
        // Both loadIfNeeded calls go to the same actor. The latch waits for two callbacks, so a
        // second call that answered before the skeleton was in would log false.
        village.onGl { CatActor(village.life.tree).apply { repeat(2) { loadIfNeeded { seen += it.spineObject.isLoaded(); loaded.countDown() } } } }
        assertTrue(loaded.await(60, TimeUnit.SECONDS))
        assertEquals(listOf(true, true), seen)
    }

    @Test
    fun zTransitionCarriesTheCatUpToTheNextLevelsDepthOnTheGround() {
        run { addCommand(ZTransitionAction("walk/transition/up", "motion", 1000f)) }
        // placed by its "motion" bone up to the clip's last frame (0.1 s before the end)
        assertEquals(1000f, cat.worldZ, 50f)
        assertEquals(0f, cat.worldY, 0.01f)
    }

    @Test
    fun playAnimationAndWaitTracksEndWhenTheirClipsComplete() {
        run {
            addCommand(PlayAnimation("idle/yawns_in_profile"))
            addCallback { log.add(elapsed); animator.playAnimation(1, AnimationOptions("walk/tracks/tail", false)) }
            addCommand(WaitTracksCommand(arrayOf(1), false))
            addCallback { log.add(elapsed) }
        }
        // clips of 2 s and 1.5 s, in frames of 0.1 s
        assertEquals(2f, log[0] as Float, 0.15f)
        // The second value adds the 1.5 s tail clip to the 2 s at which it started, since the wait
        // begins at the first callback.
        assertEquals(3.5f, log[1] as Float, 0.15f)
    }
}
