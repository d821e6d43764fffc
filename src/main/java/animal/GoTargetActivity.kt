/*
 * Walks an actor to a Target, or places it there at once when bit 0 of runFlags is set, and then
 * follows the target's exit rules. doStart queues a stand pose, walk mode, a GoAction and an empty
 * wait. doTick then calls routeToTarget on every tick. For an ActorTarget, routeToTarget waits
 * until the target is available, runs the task the target creates, and afterwards applies a
 * randomly chosen exit direction as a level transition or a turn. In debug builds a marker shows
 * the destination.
 */
package animal

import app.actor.action.GoAction
import app.actor.action.SetModeCommand
import app.actor.action.WaitCommand
import app.scene.base.ActorTarget
import app.scene.base.DebugDestinationActor
import app.scene.base.ScriptResult
import app.scene.base.Target
import app.spine.SpineActor
import math.AngleUtils
import platform.AppConfig
import errors.ErrorReporter
import math.Vector2
import landscape.LandscapeInfoHelper.LevelId
import util.RandomUtils

internal class GoTargetActivity(actor: SpineActor, private val target: Target) : AnimalActivity("goTarget", actor) {
    private var onStage = AppConfig.isDebug
    // Debug marker showing the chosen destination, created on first use.
    private val view: DebugDestinationActor by lazy { DebugDestinationActor(scene) }

    /**
     * Detaches the debug marker if doStart added it to a parent.
     */
    override fun doDispose() {
        val parent = view.parent
        if (parent != null) {
            parent.removeChild(view)
        }
    }

    override fun resolveActivity(activityId: String): ScriptResult {
        return ScriptResult.PASS
    }

    override fun doStart() {
        if (!actor.isSpawned) {
            throw IllegalArgumentException("Actor ${actor.name} is not spawned, isDisposed=${actor.isDisposed()}, this.isRunning=${isRunning}, isCancelled=${isCancelled}")
        }
        // A target on a specific level must be on the animal's current level; UNDEF targets skip
        // the check.
        if (target.level != LevelId.UNDEF) {
            val animal = actor as? Animal
            if (animal != null && target.level != animal.currentLevel.levelId) {
                error("target.levelId=${target.level} mismatch to animal.level.id=${animal.currentLevel.levelId}, target=${target::class}")
            }
        }
        // Bit 0 of runFlags skips walking: the actor is placed at the resolved position and
        // direction, and routing starts at once.
        if ((runFlags and 1u) != 0u) {
            val position = target.resolveWithZ(this)
            actor.setWorldPositionXZ(position.first)
            actor.setDirection(position.second)
            routeToTarget()
            return
        }
        motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA

        // Resolve target position and direction.
        val resolved = target.resolvePosition(this)
        val side = resolved.second
        val x = resolved.first
        val z = target.resolveZ(this)

        addCommand((actor as Animal).getPoseAction(ActorPose.STAND))
        addCommand(SetModeCommand("walk"))

        val goAction = GoAction(Vector2(x, z)).apply {
            // The target's flags set the walk's stop, wait-cycle and exact-position behaviour;
            // ChillActivity sets the first two on its intermediate targets.
            setStop(target.isEnabled)
            setWaitCycle(target.isFlipped)
            setExact(target.isFixedPosition)
            setPrevSide(side)
        }
        addCommand(goAction)
        // WaitCommand(0) ends the queue after the walk.
        addCommand(WaitCommand(0))

        if (onStage) {
            actor.requireParent().addChild(view)
            view.setWorldPositionXZ(Vector2(x, z + 1))
        }
    }

    private fun routeToTarget() {
        if (target !is ActorTarget) {
            finish()
            return
        }

        // Only rules that match the current facing are candidates; if none match, dir is null and
        // no exit move follows.
        val outRule = RandomUtils.pickOrNull(target.rules.filter { it.matches(direction) }.toTypedArray())
        val dir: Int? = outRule?.kind
        if (dir == 3 && this.animal.currentLevel.levelId.code == LevelId.BACKYARD.code) {
            ErrorReporter.putString("animal.name", animal.name)
            ErrorReporter.putString("target.level", target.level.key)
            ErrorReporter.putString("target", target.toString())
            ErrorReporter.putString("direction", AngleUtils.nameOf(direction))
            var s = ""
            target.rules.forEach { s += ", " + it }
            ErrorReporter.putString("outDirections", s)
            error("up from backyard")
        }
        // If the target is unavailable and there is no exit direction, the activity keeps running
        // so the next tick tries again; with a direction, the animal leaves at once without
        // running the task.
        if (!target.isAvailable()) {
            if (dir != null) {
                applyDirection(dir)
                finish()
                return
            }
            return
        }

        val levelId = target.level
        if (levelId != LevelId.UNDEF) {
            val animal = actor as? Animal
            if (animal != null && target.level != animal.currentLevel.levelId) {
                error("target.levelId=${target.level} mismatch to s.level.id=${animal.currentLevel.levelId}, target=${target::class}")
            }
        }
        val task = target.createTaskFor(animal)
        // The exit direction is applied only after the target's task ends, and the activity
        // finishes right after that.
        task.onFinish {
            if (dir != null) {
                applyDirection(dir)
            }
            finish()
        }
        runScript(task)
    }

    private fun applyDirection(dir: Int) {
        val animal = actor as? Animal
        // Vertical directions change level through TransitionActivity; other directions only turn
        // the actor, and only when it faces elsewhere.
        if (animal != null && AngleUtils.isVertical(dir)) {
            if (dir == 3 && animal.currentLevel.levelId.code == LevelId.BACKYARD.code) {
                ErrorReporter.putString("animal.name", animal.name)
                ErrorReporter.putString("target", target.toString())
                error("up from backyard")
            }
            val ca = TransitionActivity(animal, dir)
            runScript(ca)
        } else {
            if (dir != direction) {
                addCommand(TurnAction(dir))
            }
        }
    }

    override fun doTick() {
        routeToTarget()
    }
}
