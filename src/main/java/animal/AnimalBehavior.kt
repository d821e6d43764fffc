/*
 * Base script for animal behaviors that queues commands (mode switches, go-to points, turns,
 * pauses) to move an animal into, across and out of the visible level. Gate search scans the
 * current level's gates ahead of the animal, keeping one gate per allowed exit. exitScreen heads
 * to a random gate or to the level edge, and the follow-up is chained through onFinish callbacks.
 * Level, side and position are read from the animal when each method runs. It also tells the
 * animator which turn and walk/run blend clips go between animations.
 */
package animal

import app.actor.action.Command
import app.actor.action.EndCommand
import app.actor.action.GoAction
import app.actor.action.PauseCommand
import app.actor.action.SetModeCommand
import cat.script.CatScriptBase
import math.AngleUtils
import landscape.LandscapeInfoHelper
import landscape.LandscapeInfoHelper.LevelId
import level.ScreenBounds
import lines.Intersections
import errors.ErrorReporter
import math.ColorTransform
import math.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import app.script.ScriptBase
import app.spine.AnimationOptions
import app.spine.SpineActor
import util.RandomUtils
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.scene.base.ScriptResult
import app.scene.base.Target
import kotlin.math.abs
import kotlin.random.Random

abstract class AnimalBehavior(id: String, actor: SpineActor) : ActionContext(id, actor) {
    val animal: Animal
        get() = actor as Animal

    val level: LandscapeInfoHelper
        get() = animal.currentLevel

    val currentLevelId: LevelId
        get() = animal.levelId

    private val landscapeActor get() = actor
    private val side get() = direction

    /**
     * Subclasses override this to forbid level moves; findReachableGates drops any exit it
     * rejects.
     */
    open fun isGateAllowed(from: LandscapeInfoHelper.LevelId, to: LandscapeInfoHelper.LevelId) = true

    /**
     * The result is keyed by exit kind, so a later gate offering the same exit replaces an earlier
     * one.
     */
    private fun findReachableGates(): Map<Int, Target> {
        val gates = level.gates()
        val result = LinkedHashMap<Int, Target>()
        for (gate in gates) {
            val gatePosition = Target.computeX(this, gate)
            val offset = gatePosition - landscapeActor.worldX
            val facingDelta = offset * AngleUtils.sign(landscapeActor.direction)
            // Gates behind the animal are skipped. Example: a gate at 50 with the animal at 100
            // and facing sign +1 gives -50. A gate at the animal's own x is kept.
            if (facingDelta < 0f) continue
            for (rule in gate.rules) {
                val exit = rule.kind
                if (!AngleUtils.isValid(exit)) continue
                if (!rule.matches(animal.direction)) continue
                val destinationLevelId = currentLevelId.neighbor(exit)
                if (!isGateAllowed(currentLevelId, destinationLevelId)) continue
                result[exit] = gate
            }
        }
        return result
    }

    override fun getActivityIds(): Set<String> {
        val base = super.getActivityIds()
        return base + setOf("run/walk_run", "run/run_walk")
    }

    fun findGate(): ActorTarget? {
        // With no known level there are no gates, so the subclass hook is not called.
        if (currentLevelId == LandscapeInfoHelper.LevelId.UNDEF) return null
        return createGate()
    }

    protected open fun createGate(): ActorTarget? = null

    fun pickRandomGate(): Target? {
        val gates = findReachableGates()
        if (gates.isEmpty()) return null
        // Each reachable exit is equally likely.
        return gates.values.elementAt(Random.nextInt(gates.size))
    }

    /**
     * Queues a run to 100 units ahead, then a walk to 400 units ahead, both 25 units deeper. Both
     * targets are computed now, from the start position, and the last go stops the animal.
     */
    protected fun walkAcross() {
        val runY = landscapeActor.worldZ + 25f
        addCommand(SetModeCommand("run"))
        addCommand(
            GoAction(
                Vector2(
                    landscapeActor.worldX + 100f * AngleUtils.sign(landscapeActor.direction),
                    runY
                )
            ).also { it.setWaitCycle(true) }
        )
        addCommand(SetModeCommand("walk"))
        addCommand(
            GoAction(
                Vector2(
                    landscapeActor.worldX + 400f * AngleUtils.sign(landscapeActor.direction),
                    runY
                )
            ).also {
                it.setWaitCycle(true)
                it.setStop(true)
            }
        )
    }

    private fun chooseExitOrTurn(it: ScriptBase) {
        // 70% of the time the animal leaves through ExitScript; otherwise it turns back.
        if (Random.nextFloat() < 0.7f) {
            runScript(ExitScript())
        } else {
            addCommand(TurnAction(AngleUtils.opposite(side)))
        }
    }

    fun setPose(pose: ActorPose) {
        addCommand(animal.getPoseAction(pose))
    }

    private fun walkForward(it: ScriptBase) {
        addCommand(SetModeCommand("walk"))
        addCommand(
            GoAction(
                Vector2(
                    landscapeActor.worldX + 200f * AngleUtils.sign(side),
                    landscapeActor.worldZ
                )
            ).also { it.setWaitCycle(true) }
        )
    }

    /**
     * Half the time a reachable gate is tried first. Failing that, the animal walks to its side's
     * level edge, and then chooseExitOrTurn decides what comes next.
     */
    protected fun exitScreen() {
        // try to go to a gate
        if (Random.nextFloat() < 0.5f) {
            val gate = pickRandomGate()
            if (gate != null) {
                runScript(ChillActivity(animal, GateScript(gate)))
                return
            }
        }

        // or to an edge, not reachable gate
        val x = level.xFor(side)
        runScript(ChillActivity(animal, GateTarget(x)))
        currentChild.onFinish { chooseExitOrTurn(it) }
    }

    /**
     * The target lies 200 units back, against the facing sign, from the level's x for this
     * direction. walkForward then adds 200 more units.
     */
    fun enterFromLeft() {
        val targetX = Target(
            level.xFor(direction),
            level.z
        ).x - 200f * AngleUtils.sign(side)
        walkToX(targetX, level.z)
        onFinish { walkForward(it) }
    }

    private fun clearBehavior(it: ScriptBase) {
        animal.behavior = null
    }

    /**
     * The finish callback clears animal.behavior when this script ends.
     */
    protected fun attachScript(script: ActionContext) {
        animal.behavior = script
        script.onFinish {
            clearBehavior(it)
        }
    }

    /**
     * Checks run in order. The bench facing side 1 takes the bench path. Otherwise the actor is
     * placed just off view, opposite its facing, and nothing is queued if the target is behind it
     * or it already stands inside the level bounds.
     */
    protected open fun walkToX(x: Float, z: Float) {
        val level = currentLevelId
        if (level == LevelId.BENCH && side == 1) {
            runToBench()
            return
        }

        val facing = AngleUtils.opposite(side)
        landscapeActor.worldZ = z
        landscapeActor.screenX = landscape.screenXOf(facing) - AngleUtils.sign(side) * landscapeActor.screenWidth / 2
        if ((x - landscapeActor.worldX) * AngleUtils.sign(side) < 0f) return
        if (landscapeActor.worldX >= this.level.bounds.start && landscapeActor.worldX <= this.level.bounds.end) {
            return
        }
        // A target closer than 100 units pulls the actor back. Example: target 500 with the actor
        // at 450 and facing sign +1 moves it to 400.
        if ((x - landscapeActor.worldX) * AngleUtils.sign(side) < 100f) {
            landscapeActor.worldX = x - AngleUtils.sign(side) * 100f
        }
        addCommand(SetModeCommand("run"))
        addCommand(
            GoAction(
                Vector2(
                    x,
                    z
                )
            ).also {
                it.setWaitCycle(true)
                it.setWalkAfterRun(true)
            }
        )
    }

    /**
     * The start is where the off-view line from depth 1400 meets the 1150 walk line between
     * edgeX-450 and edgeX. If the off-view x at 1400 is not short of edgeX, the animal starts
     * there and goes to edgeX first. Both paths end at edgeX-450 and then switch to walk.
     */
    private fun runToBench() {
        val bounds = ScreenBounds
        val y = 1150f
        val minX = bounds.edgeX() - 450f
        val maxX = bounds.edgeX()
        val facing = AngleUtils.opposite(side)
        val startX = actor.getOffViewportWorldX(facing, y)
        // If the start is not beyond minX, nothing is queued and the actor stays put.
        if (!(startX > minX)) return

        addCommand(SetModeCommand("run"))
        val endY = 1400f
        val endX = actor.getOffViewportWorldX(facing, endY)
        if (endX < maxX) {
            val p = Intersections.intersect(y, minX, maxX, endY, startX, endX)
                ?: error("these lines must intersect")
            landscapeActor.worldX = p.first
            landscapeActor.worldZ = p.second
        } else {
            landscapeActor.worldX = actor.getOffViewportWorldX(facing, endY)
            landscapeActor.worldZ = endY
            addCommand(GoAction(Vector2(maxX, endY)))
        }
        addCommand(GoAction(Vector2(minX, y)))
        addCommand(SetModeCommand("walk"))
    }

    protected fun checkWalkOffEdge() {
        // if near horizon
        val horizon = landscape.seasonController.mainLevel().z
        // Within 20 units of the main level's depth, exclusive, the current child is cancelled and
        // movement stops before walkAcross.
        if (landscapeActor.worldZ > horizon - 20 && landscapeActor.worldZ < horizon + 20) {
            currentChild?.cancel()
            isMoving = false
            if (this is CatScriptBase) {
                landscape.cat.pose = ActorPose.STAND
            }

            walkAcross()
        }
    }

    override fun getTurnTransition(cur: String, next: String): Array<String>? {
        val a0 = angleOf(cur)
        val a1 = angleOf(next)
        // Example: angles 30 and 150 give a turn clip; 30 and 60 give null.
        return if (a0 == 0 || a1 == 0 || abs(a0 - a1) >= 90) {
            arrayOf(actor.getDefaultAnimation() + "/turn")
        } else {
            null
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Turn and walk-transition clips hand over with no blend time.
        if (cur.substringAfterLast('/').startsWith("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Walk-to-run and run-to-walk pairs, with either suffix, go through the blend clips whose
     * speed Animal.computeAnimationSpeed eases.
     */
    override fun getBlendAnimations(cur: String, next: String): Array<String>? {
        return when (cur) {
            "walk/0", "walk/default" -> if (next == "run/default" || next == "run/0") {
                arrayOf("run/walk_run")
            } else {
                super.getBlendAnimations(cur, next)
            }

            "run/0", "run/default" -> if (next == "walk/0" || next == "walk/default") {
                arrayOf("run/run_walk")
            } else {
                super.getBlendAnimations(cur, next)
            }

            else -> {
                super.getBlendAnimations(cur, next)
            }
        }
    }

    /**
     * execute plays the turn clip unless the animal already faces that way. update finishes once
     * track 0 completes, flipping direction and resetting velocity.
     */
    inner class TurnAction(private val direction: Int) : Command() {
        private var inPlace = false
        private val animName = "turn(${AngleUtils.nameOf(direction)})"

        init {
            require(direction in listOf(1, 2))
        }

        fun setInPlace(inPlace: Boolean) {
            this.inPlace = inPlace
        }

        private val turnAnimName: String
            get() = if (inPlace) "turn_in_place" else "turn"

        override fun describe() = animName

        override fun update(f: Float) {
            this@AnimalBehavior.motion.moveWithForce(ColorTransform(0f), 4f, f)
            // Track 0 must exist while the turn runs; if it is missing, this throws.
            val track: SpineTrackEntry = this@AnimalBehavior.actor.tracks[0]
                ?: error("Required value was null.")
            if (track.isComplete) {
                this@AnimalBehavior.direction = AngleUtils.opposite(this@AnimalBehavior.direction)
                this@AnimalBehavior.motion.velocity.data[0] = 0f
                this@AnimalBehavior.motion.velocity.data[1] = 0f
                this@AnimalBehavior.motion.velocity.data[2] = 0f
                // Example: speed 4, motion scale 2, new facing sign -1 and walk multiplier 0.5
                // give -1.
                this@AnimalBehavior.motion.velocity.data[0] =
                    this@AnimalBehavior.speed * AngleUtils.sign(this@AnimalBehavior.direction) / this@AnimalBehavior.motion.scale
                if (this@AnimalBehavior.actor.getDefaultAnimation() == "walk") {
                    this@AnimalBehavior.motion.velocity.data[0] =
                        this@AnimalBehavior.motion.velocity.data[0] * this@AnimalBehavior.actor.speedMultiplier

                }
                finish()
            }
        }

        override fun execute() {
            landscapeActor.visible = true
            if (direction == side) {
                finish()
                return
            }
            var animName = this@AnimalBehavior.actor.getDefaultAnimation() + "/" + turnAnimName

            if (spineObject.state.hasAnimation(animName))
            {
                actor.clearAnimationTracks()
                animName = this@AnimalBehavior.actor.getDefaultAnimation() + "/" + turnAnimName
            }

            animator.playAnimation(0, AnimationOptions(animName, false))
        }
    }

    /**
     * When this target is reached, a random rule of the gate picks the exit for the level
     * transition.
     */
    inner class GateScript(gate: Target) : ActorTarget() {
        private val gate: Target = gate

        init {
            val point = gate.resolvePoint(this@AnimalBehavior)
            x = point.x
            z = point.y
        }

        override fun createTask(spineActor: SpineActor): ScriptBase {
            val rule = RandomUtils.pick(gate.rules)
            val exit = rule.kind
            // An exit of kind 3 from the backyard is reported with the animal's name and then
            // thrown.
            if (exit == 3 && animal.currentLevel.levelId.code == LandscapeInfoHelper.LevelId.BACKYARD.code) {
                ErrorReporter.putString("animal.name", animal.name)
                error("up from backyard")
            }
            return TransitionActivity(animal, exit)
        }
    }

    /**
     * The depth is the actor's worldZ at the time this target is built.
     */
    inner class GateTarget(x: Float) : Target() {
        init {
            this.x = x
            z = actor.worldZ
        }
    }

    inner class ExitScript : ActionContext(
            "exit", this@AnimalBehavior.actor) {
        override fun resolveActivity(activityId: String): ScriptResult {
            return ScriptResult.REJECT
        }

        override fun onStart() {
            // On the bench facing side 2, the animal takes the fixed walk-out path instead.
            if (side == 2 && this@AnimalBehavior.currentLevelId == LevelId.BENCH) {
                walkToExit()
                return
            }
            onFinish { runOutOfScreen(it) }
            // nothing of its own is queued: its finish fires at once, and it runs on while the run off is queued
            finish()
        }

        private fun runOutOfScreen(it: ScriptBase) {
            val directionSign = AngleUtils.sign(side)
            val bounds = this@AnimalBehavior.level.bounds
            val boundX = if (side == 1) bounds.start else bounds.end
            var exitX = actor.getOffViewportWorldX(side)
            val startX = landscapeActor.worldX
            val targetZ = landscapeActor.worldZ
            // Only when the off-view point lies past the level bound does the animal first reach
            // the bound, if not already past it, and switch to run.
            if (directionSign.toFloat() * (exitX - boundX) > 0f) {
                if (directionSign.toFloat() * (boundX - startX) > 0f) {
                    addCommand(GoAction(Vector2(boundX, targetZ)))
                }
                addCommand(SetModeCommand("run"))
            }
            // the viewport edge moves, so the target is taken as the pause is reached
            onUpdate {
                exitX = actor.getOffViewportWorldX(side)
                if (commandQueue.current() is PauseCommand) {
                    addCommand(GoAction(Vector2(exitX, targetZ)))
                    hideOnceOut()
                }
            }
            // The pause holds the queue until the run off is queued behind it; the script ends once it has run.
            addCommand(PauseCommand())
            finish()
        }

        private fun walkToExit() {
            val exitX = this@AnimalBehavior.level.xFor(2)
            val targetZ = this@AnimalBehavior.level.z
            addCommand(SetModeCommand("walk"))
            addCommand(GoAction(Vector2(exitX, targetZ)))
            val offViewportX = actor.getOffViewportWorldX(side, targetZ)
            val maxX = ScreenBounds.edgeX()
            val deepZ = this@AnimalBehavior.level.z + 300f
            val deepOffViewportX = actor.getOffViewportWorldX(side, deepZ)
            if (deepOffViewportX < maxX) {
                val p = Intersections.intersect(targetZ, exitX, maxX, deepZ, offViewportX, deepOffViewportX)
                    ?: error("these lines must intersect")
                addCommand(GoAction(Vector2(p.first, p.second)))
            } else {
                addCommand(GoAction(Vector2(maxX, deepZ)))
                addCommand(GoAction(Vector2(actor.getOffViewportWorldX(side, deepZ), deepZ)))
            }
            addCommand(PauseCommand())
            hideOnceOut()
            // the walk-out ends once the animal is off the view
            addCommand(EndCommand())
        }

        /** Off the view the cat is hidden, so its visit ends; the dog's own exit handler ends its day. */
        private fun hideOnceOut() {
            // Only cat scripts queue the hide.
            if (this@AnimalBehavior is CatScriptBase) addCallback { actor.hide() }
        }
    }

    /** What an actor looks at: its target, or around at random. */
    enum class TargetType { TARGET, RANDOM }

    companion object Companion {
    }
}
