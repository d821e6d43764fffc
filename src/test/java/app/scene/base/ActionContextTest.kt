/*
 * Drives SpineActors through ActionContext scripts in a VillageLandscape whose only point is point
 * 1, at x 50 and z 600. Each actor's skeleton has "wave" and "walk/0" clips, both with an event at
 * time 1. frames() advances the skeleton by 0.1 s and ticks the actor by 100 ms, so ten frames
 * span one second of clip. script() turns a lambda into fillTasks and logs "end" plus the cancel
 * flag when the script finishes. The shared log therefore records the order of callbacks and
 * endings across actors and child scripts.
 */
package app.scene.base

import app.actor.action.BarrierCommand
import app.actor.action.MoveAction
import app.actor.action.PauseCommand
import app.actor.action.PlayAnimation
import app.actor.action.SetAnimationFrameCommand
import app.actor.action.StopMoveCommand
import app.spine.AnimationOptions
import app.spine.SpineActor
import host.spine.SkeletonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.spine.SpineManager
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.ActorView

/** Scripts and commands driving a test actor in a village with one ground point. */
@RunWith(RobolectricTestRunner::class)
class ActionContextTest {
    private val land = VillageLandscape("assets://village").apply { lifePart.load("""{"points": {"1": [50, 600]}}""") }
    private val log = ArrayList<String>()

    /**
     * worldZ starts at 500, shallower than point 1's z of 600, so the move test can see depth
     * change as the actor walks.
     */
    private fun actor() = SpineActor(ActorView(land), SpineObject(null, SpineManager()).apply {
        load(SkeletonData.parse("""{"animations": {"wave": {"events": [{"time": 1, "name": "e"}]}, "walk/0": {"events": [{"time": 1, "name": "e"}]}}}"""), "", null)
    }).apply { worldZ = 500f }

    private fun frames(n: Int, vararg actors: SpineActor) = repeat(n) {
        // Within each frame, every actor's skeleton is updated before that actor is ticked, and
        // all actors advance the same frame before the next one begins.
        actors.forEach { it.spineObject.update(0.1f); it.tick(100) }
    }

    private fun script(actor: SpineActor, fill: ActionContext.() -> Unit) = object : ActionContext("test", actor) {
        override fun fillTasks() = fill()
    }.also { s -> s.onFinish { log.add("end " + it.isCancelled) } }

    @Test
    fun commandsRunInOrderAndFinishWaitsForTheQueue() {
        val actor = actor()
        actor.runScript(script(actor) {
            addCallback { log.add("a") }
            addCommand(PlayAnimation("wave"))
            addCallback { log.add("b") }
            finish()
        })
        // After one frame only the first callback has run, because PlayAnimation holds the queue
        // while "wave" plays on track 0.
        frames(1, actor)
        assertEquals(listOf("a"), log)
        assertEquals("wave", actor.trackNames[0])
        // By eleven frames in all, the clip has ended, the second callback has run and finish()
        // has reported a normal end. That ending also clears actor.script.
        frames(10, actor)
        assertEquals(listOf("a", "b", "end false"), log)
        assertEquals(null, actor.script)
    }

    @Test
    fun aFrameCommandHoldsTheClipOnItsFrameAndAnExactStopWithoutAStopClipEnds() {
        val actor = actor()
        actor.runScript(script(actor) {
            // setFrame(15) leaves the track at 0.5 s, consistent with frames of 1/30 s: 15 / 30 =
            // 0.5.
            addCommand(SetAnimationFrameCommand("wave").apply { setFrame(15) })
            addCallback { log.add("held at " + actor.spineObject.state.getCurrent(0).trackTime) }
            // the skeleton has no stop clip for its walk
            addCommand(StopMoveCommand(true, 50f))
            addCallback { log.add("stopped") }
            finish()
        })
        // Three frames are enough for the held frame, the stop and the finish, so neither command
        // waits out a clip.
        frames(3, actor)
        assertEquals(listOf("held at 0.5", "stopped", "end false"), log)
    }

    @Test
    fun childScriptTakesTheTicksAndCancelEndsBothAtOnce() {
        val actor = actor()
        val child = script(actor) {
            addCommand(PauseCommand())
            finish()
        }
        val parent = script(actor) {
            // The child's completion callback runs after the child's own "end" entry, and only
            // then does the parent move on to its next callback.
            runCommand(child) { log.add("child done") }
            addCallback { log.add("after") }
        }
        actor.runScript(parent)
        frames(3, actor)
        assertEquals(child, parent.currentChild)
        // Ending the child's PauseCommand lets the child reach finish(). Two frames then carry the
        // child's end, the completion callback and the parent's "after".
        child.commandQueue.finishCurrent()
        frames(2, actor)
        assertEquals(listOf("end false", "child done", "after"), log)
        // The PauseCommand added here is still queued when cancel() runs. Cancelling empties the
        // queue and logs "end true" at once, with no frame in between.
        parent.addCommand(PauseCommand())
        parent.cancel()
        assertTrue(parent.commandQueue.isEmpty())
        assertEquals("end true", log.last())
    }

    @Test
    fun aRequestAsksTheRunningChildFirstAndItsParentWhenTheChildPasses() {
        val actor = actor()
        val parent = object : ActionContext("behaviour", actor) {
            override fun resolveActivity(activityId: String) = ScriptResult.ACCEPT
        }
        actor.runScript(parent)
        // an exit or a level transition refuses whatever its parent would take
        parent.runScript(object : ActionContext("exit", actor) {
            override fun resolveActivity(activityId: String) = ScriptResult.REJECT
        })
        // While the rejecting child runs, the child's answer wins over the parent's ACCEPT.
        assertEquals(ScriptResult.REJECT, parent.checkRequest("play"))
        // This child keeps the default resolveActivity, so the request passes up and the parent's
        // ACCEPT comes back.
        parent.runScript(script(actor) {})
        assertEquals(ScriptResult.ACCEPT, parent.checkRequest("play"))
    }

    @Test
    fun moveActionWalksToThePointAndBarrierWaitsForTheGroup() {
        val walker = actor()
        val waiter = actor()
        val a = script(walker) {
            animator.playAnimation(0, AnimationOptions("walk/0", true))
            addCommand(MoveAction(1, MoveAction.MoveKind.MOVE))
            addCommand(BarrierCommand())
            addCallback { log.add("walker on") }
        }
        val b = script(waiter) {
            addCommand(BarrierCommand())
            addCallback { log.add("waiter on") }
        }
        // Both scripts get the same group list, so each BarrierCommand holds its script until
        // every script in the group has reached its barrier.
        listOf(a, b).let { a.setGroup(it); b.setGroup(it) }
        walker.runScript(a)
        waiter.runScript(b)
        frames(3, walker, waiter)
        // After three frames the walker is still moving, so neither barrier has released and
        // neither callback has run.
        assertEquals(emptyList<String>(), log)
        // After three frames of 100 ms, the walker is partway toward point 1.
        assertTrue(walker.worldX in 20f..40f)
        frames(5, walker, waiter)
        assertEquals(setOf("walker on", "waiter on"), log.toSet())
        // Five more frames bring it to within 5 of point 1's x of 50, which releases both
        // barriers.
        assertEquals(50f, walker.worldX, 5f)
        // the point lies deeper than the walk's start: the depth follows the walk
        assertEquals(600f, walker.worldZ, 15f)
    }
}
