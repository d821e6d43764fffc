/*
 * Runs the dog's side of the fetch game. On entering, it attaches a stick skeleton and brings the
 * dog to the play spot. It then listens on the task queue for fetch event names and queues command
 * sequences for jump, throw-over, return to start, pet and finish. Most sequences end in a
 * callback that sets jumpDone, which is cleared when the next sequence starts, so jumpDone shows
 * whether the latest one has reached its end. The jump and take-stick commands arm canCatch, and a
 * "dog_fetch_catch" while armed fires the events signal once; the inner commands also drive
 * stickAlpha from animation track 2 and move the scene's stick view.
 */
package dog

import app.actor.action.Command
import app.actor.action.GoAction
import app.actor.action.MoveAction
import app.actor.action.PlayAnimation
import app.actor.action.SetDogVisibleTask
import app.actor.action.SetModeCommand
import app.actor.action.SetMoving
import app.actor.action.StartMoveCommand
import app.actor.action.StopMoveCommand
import app.actor.action.WaitCommand
import app.scene.base.PlayTarget
import app.scene.grandpadog.GrandpaDogPlayScene
import landscape.LandscapeInfoHelper.LevelId
import animal.ActorPose
import app.spine.AnimationOptions
import app.spine.SpineActor
import app.task.TaskQueue
import rs.core.event.Signal
import java.util.concurrent.Semaphore
import math.Interpolation
import math.Vector2
import app.script.ScriptBase
import color.ColorFactory
import kotlin.math.exp

/**
 * Events reach this class through onEvent once doStart has registered it with the task queue;
 * onStop removes it for every name at once.
 */
class DogFetchBehavior(dog: DogActor) : DogBehavior(dog), TaskQueue.Listener {
    /**
     * Armed by JumpAction and TakeStickAction, and cleared at every command start and after a
     * successful catch, so each arming can fire the events signal at most once.
     */
    private var canCatch = false
    /**
     * Fired only from the "dog_fetch_catch" branch; other code subscribes through getEvents.
     */
    private val events = Signal()
    /**
     * Only tryAcquire is called on it in this class and nothing releases the permit.
     */
    private val throttle = Semaphore(1)
    private val dispatcher get() = taskQueue
    private val spineActor get() = actor
    private var sausageLit = true
    /**
     * False while a queued sequence is running and true once its final callback has run; the pet
     * and finish branches leave it unchanged.
     */
    var jumpDone = false
        private set

    /** The fetch game that queued "dog_fetch" (the task's payload). */
    var activity: GrandpaDogPlayScene? = null

    /** Bit 1: the dog is about on the road already, so it starts at the game's spot instead of walking there. */
    private val flags: UInt
        get() = if (dog.isVisible && dog.levelId == LevelId.ROAD) 1u else 0u

    /** The game's way: it starts at village point 1, the spot the dog plays at. */
    private val path get() = listOf(landscape.navigation.node(1))
    /**
     * Played once in onEnter, before the dog's commands are queued.
     */
    private val target = app.scene.base.Target(1)
    /**
     * Passed to setVelocity when JumpAction starts.
     */
    private val jumpVelocity = Vector2(0f, -400f)
    /**
     * Wraps a fresh DogColor around whatever requestColorTransform returns on each read.
     */
    private val colorFactory get() = DogColor(spineObject.requestColorTransform())

    /** The dog's colour transform: ColorFactory's 8 values, multipliers then offsets. */
    private class DogColor(values: FloatArray) {
        val transform = Transform(values)
        class Transform(val values: FloatArray)
    }

    /**
     * Returns null when grandpa's current script is not a GrandpaDogPlayScene, so callers must
     * handle a missing fetch game.
     */
    private fun findScript(): GrandpaDogPlayScene? {
        val script = landscape.grandpa.getScript()
        return script as? GrandpaDogPlayScene
    }

    private fun findStickView(): SpineActor? {
        val dogPlayScene = findScript()
        return dogPlayScene?.stickView
    }


    /**
     * Builds the sausage slot's colour transform from 1 when lit and from 0 when unlit, and
     * records the state in sausageLit.
     */
    private fun setSausageLit(lit: Boolean) {
        sausageLit = lit
        val r = if (lit) 1f else 0f
        val colorTransform = ColorFactory.createTransform(r)
        this.spineObject.setSlotColorTransform("Dog_profile-sausage_1", colorTransform)
    }


    /**
     * Runs at the start of each command, so a catch is only possible during a command that re-arms
     * canCatch itself.
     */
    override fun onActionBegin(command: Command) {
        this.canCatch = false
        super.onActionBegin(command)
    }

    fun getEvents() = events

    override fun doStart() {
        dispatcher.register("dog_fetch", this)
        dispatcher.register("dog_fetch_finish", this)
        dispatcher.register("dog_fetch_sausage", this)
        dispatcher.register("dog_fetch_jump", this)
        dispatcher.register("dog_fetch_catch", this)
        dispatcher.register("dog_fetch_throwover_start", this)
        dispatcher.register("dog_fetch_go_to_initial", this)
        dispatcher.register("dog_fetch_pet", this)
    }

    override fun onStop() {
        dispatcher.unregister(this)
    }

    /**
     * Removes any stick left from an earlier run; if the dog is already lying, it also marks the
     * fetch game finished.
     */
    override fun onStart() {
        this.spineActor.detachActorSkeleton("stick", "Stick-stick")
        val dogPlayScene = findScript()
        if (dog.lying && dogPlayScene != null) dogPlayScene.finished = true
    }

    override fun fillTasks() {

    }

    override fun onEnter() {
        if (!this.actor.isVisible) this.actor.show()
        setSausageLit(false)
        this.jumpDone = false
        // Attaches the stick skeleton to the dog, passing dogScale[1] divided by the actor's own
        // scale, with the stick hidden at once by stickAlpha = 0.
        this.spineActor.attachSkeleton(
            "Stick-stick",
            "Stick/stick",
            0f,
            GrandpaDogPlayScene.dogScale.data[1] / actor.scale,
            -20f,
            0f,
            0f,
            0f,
            0f,
            0f,
            true,
            "stick"
        )
        dog.stickAlpha = 0f
        setSausageLit(false)
        dog.lying = true
        PlayTarget.play(this.target)
        // Bit 1 set: the dog snaps to the play spot lying down. Otherwise it queues a walk to that
        // spot.
        if ((this.flags and 1u) != 0u) {
            val p = this.path[0]
            val p2 = p.position
            this.actor.worldX = p2.data[0]
            // The +30 on z matches the +30 in the walk branch's goal, so both branches end at the
            // same spot.
            this.actor.worldZ = p2.data[1] + 30
            // Zeroes the first three multipliers of the colour transform and leaves the fourth
            // multiplier and all offsets unchanged.
            val ct = this.colorFactory.transform
            ct.values[0] = 0f
            ct.values[1] = 0f
            ct.values[2] = 0f
            this.animator.reset()
            setPose(ActorPose.LIE)
        } else {
            addCommand(StartMoveCommand(true))
            addCommand(GoAction(5,  Vector2(0f, 30f)))
            addCommand(SetModeCommand("walk"))
            val p = path[0]
            val p2 = p.position
            val a = GoAction(Vector2(p2.data[0], p2.data[1] + 30))
            a.setStop(true)
            addCommand(a)
        }
        // Both branches end the same way: sit, wait one second, then mark the start as done
        // through jumpDone.
        addCommand(PlayAnimation("sit/start", true))
        addDelay(1000)
        addCallback { this.onFetchStartDone(it) }

    }

    private fun onFetchStartDone(script: ScriptBase) {
        this.jumpDone = true
    }

    /**
     * Called from onEvent and also directly by the inner commands, which send "dog_fetch_catch"
     * with this behavior as the source; names with no branch here are ignored.
     */
    fun handleEvent(e: TaskQueue.Event) {
        when (e.name) {
            "dog_fetch_pet" -> {
                // Head tracking is switched off only for the length of the Pet command.
                addCommand(AllowHead(false))
                addCommand(Pet())
                addCommand(AllowHead(true))
            }

            "dog_fetch_finish" -> {
                // The stick is detached on every finish event, but finish() runs only if the dog
                // is still lying, so a repeated finish does nothing more.
                this.spineActor.detachActorSkeleton("stick", "Stick-stick")
                if (!dog.lying) return
                dog.lying = false
                dog.stickAlpha = 0f
                finish()
            }

            "dog_fetch_catch" -> {
                // With canCatch false the event is dropped, so the catch from JumpAction's end and
                // TakeStickAction's repeated calls count only once.
                if (this.canCatch) {
                    events.dispatch()
                    canCatch = false
                    dog.stickAlpha = 1f
                }
            }

            "dog_fetch_jump" -> {
                // After a 1.5 s wait the dog jumps, moves to (-90, 27), is hidden, and then puts
                // down the stick.
                this.jumpDone = false
                addCommand(WaitCommand(1500))
                addCommand(JumpAction())
                addCommand(SetMoving(true))
                addCommand(GoAction(1, Vector2(-90f, 27f)))
                addCommand(SetMoving(false))
                addCommand(SetDogVisibleTask(false))
                addCommand(PutStickAction())
                addCallback { this.onJumpDone(it) }
            }

            "dog_fetch_throwover_start" -> {
                // The dog runs out, stops at x = -offsetX of the event, takes the stick, runs back
                // to (-90, 27), is hidden and puts the stick down, the same ending as the jump
                // branch.
                this.jumpDone = false
                addCommand(WaitCommand(750))
                addCommand(AllowHead(false))
                addCommand(WaitTail())
                addCommand(WaitHead())
                addCommand(Turn2Run(0))
                addCommand(MoveAction(23, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                addCommand(StopMoveCommand())
                addCommand(MoveAction(5, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(-e.offsetX, 30f)) })
                addCommand(TakeStickAction())
                addCommand(AllowHead(true))
                addCommand(Turn2Run(1))
                addCommand(MoveAction(23, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                addCommand(SetMoving(true))
                addCommand(MoveAction(1, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(-90f, 27f)) })
                addCommand(SetMoving(false))
                addCommand(SetDogVisibleTask(false))
                addCommand(PutStickAction())
                addCallback { this.onThrowoverDone(it) }
            }

            "dog_fetch_go_to_initial" -> {
                this.jumpDone = false
                addCommand(AllowHead(false))
                // Semaphore(1) limits the first branch to one pass; later calls take the shorter
                // turn path.
                if (throttle.tryAcquire()) {
                    addCommand(MoveAction(1, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(0f, 27f)) })
                    addCommand(WaitTail())
                    addCommand(WaitHead())
                    addCommand(TurnAction(1))
                    addCommand(StartMoveCommand(true))
                } else {
                    addCommand(WaitTail())
                    addCommand(WaitHead())
                    addCommand(Turn2Run(0))
                }
                // Both branches continue with the same approach, turn and stop, and then the dog
                // sits at offset (0, 30).
                addCommand(MoveAction(5, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                addCommand(WaitTail())
                addCommand(WaitHead())
                addCommand(TurnAction(2))
                addCommand(StopMoveCommand())
                addCommand(MoveAction(0, MoveAction.MoveKind.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                addCommand(PlayAnimation("sit/start", true))
                addCommand(AllowHead(true))
                addCallback { this.onGoToInitialDone(it) }
            }

        }
    }

    /**
     * onJumpDone, onGoToInitialDone and onThrowoverDone all just set jumpDone, each at the end of
     * its own sequence.
     */
    private fun onJumpDone(script: ScriptBase) {
        this.jumpDone = true
    }

    private fun onGoToInitialDone(script: ScriptBase) {
        this.jumpDone = true
    }


    override fun onEvent(e: Any) {
        // Any payload that is not a TaskQueue.Event throws a ClassCastException here.
        handleEvent(e as TaskQueue.Event)
    }


    private fun onThrowoverDone(script: ScriptBase) {
        this.jumpDone = true
    }

    /**
     * Arms canCatch, and when track 0's wait ends it sends a catch event through handleEvent, so
     * the catch still obeys canCatch.
     */
    inner class JumpAction() : Command() {

        private val name = "jump"

        override fun describe(): String {
            return this.name
        }


        override fun execute() {
            animator.playAnimation(0, AnimationOptions("jump/default_head_stick", false, true))
            dog.stickAlpha = 0f
            setVelocity(this@DogFetchBehavior.jumpVelocity)
            this@DogFetchBehavior.canCatch = true
        }


        override fun update(delta: Float) {
            simpleStateUpdateWaitTrack(0, delta) { dispatchCatch() }
        }

        private fun dispatchCatch() {
            handleEvent(TaskQueue.Event("dog_fetch_catch", this@DogFetchBehavior))
        }
    }

    /**
     * Lowers the stick: stickAlpha follows track 2's progress, and the scene's stick view is
     * placed on the ground once the dog's stick is mostly faded.
     */
    inner class PutStickAction() : Command() {
        override fun execute() {
            animator.play(0, "walk/stay", false, false)
            animator.play(2, "idle/tracks/head_stick_down", false, false)
        }

        private val name: String

        override fun describe(): String {
            return name
        }

        init {
            this.name = "putStick"
        }

        override fun update(delta: Float) {
            // A missing track 2 throws IllegalStateException, because this command cannot run
            // without the head_stick_down animation.
            val tr = spineActor.tracks[2] ?: error("Required value was null.")
            // Gives the loop fraction of the track, for example 1.2 / 2.0 = 0.6, or 2.5 / 2.0 =
            // 1.25, which % 1 turns into 0.25.
            val a = tr.trackTime / tr.trackDuration %1.0f
            // A negative trackTime keeps its sign through %, so the result is clamped to stay
            // between 0 and 1.
            val p = a.coerceIn(0f, 1f)
            dog.stickAlpha = Interpolation.normalize(p, 0.55f, 0.45f)
            val stick = findStickView()
            // Once stickAlpha drops below 0.5, the ground stick is shown at the throw end next to
            // the dog, one z unit past the dog.
            if (stick != null && dog.stickAlpha < 0.5f) {
                val x = this@DogFetchBehavior.actor.worldX
                stick.worldX = x + GrandpaDogPlayScene.throwEndOffset.data[0]
                stick.worldY = GrandpaDogPlayScene.throwEndOffset.data[1]
                stick.worldZ = this@DogFetchBehavior.actor.worldZ + 1
                stick.rotation = 0f
                stick.isVisible = true
            }
            simpleStateUpdateWaitTrack(2, delta) { this.finishPut() }
        }

        /**
         * Makes sure the dog's stick ends fully hidden whatever alpha the last frame left.
         */
        private fun finishPut() {
            dog.stickAlpha = 0f
        }

    }


    /**
     * Picks up the stick: the scene's stick view eases toward the dog while track 2 fades the
     * dog's own stick in, and a full fade-in counts as the catch.
     */
    inner class TakeStickAction() : Command() {

        private val name: String

        override fun describe(): String {
            return name
        }

        init {
            this.name = "takeStick"
        }

        override fun execute() {
            // canCatch here both permits the catch and keeps the easing in update running; the
            // catch clears it and stops both.
            canCatch = true
            animator.play(0, "walk/stay", false, false)
            animator.play(2, "idle/tracks/head_stick_up", false, false)
        }

        override fun update(delta: Float) {
            val tr = spineActor.tracks[2]
            val stick = findStickView()
            if (tr != null && canCatch && stick != null) {
                // ease the stick toward the dog
                val targetX = this@DogFetchBehavior.actor.worldX + GrandpaDogPlayScene.dogStartOffset.data[0]
                // Exponential easing: each frame the gap is multiplied by e^-delta, so with delta
                // = 0.5 a 100-unit gap shrinks to about 60.7, and two frames of 0.25 give the same
                // result.
                stick.worldX = targetX + (stick.worldX - targetX) * exp((-delta * 1f).toDouble()).toFloat()
                val targetY = this@DogFetchBehavior.actor.worldY + GrandpaDogPlayScene.dogStartOffset.data[1]
                stick.worldY = targetY + (stick.worldY - targetY) * exp((-delta * 1f).toDouble()).toFloat()
                stick.worldZ = this@DogFetchBehavior.actor.worldZ
                val a = tr.trackTime / tr.trackDuration %1.0f
                // The alpha is driven from the track fraction between 0.45 and 0.51666665, not
                // from the stick's distance.
                dog.stickAlpha = Interpolation.normalize(a, 0.45f, 0.51666665f)
                // The 0.9999 threshold lets values that round just below 1 still trigger the
                // catch.
                if (dog.stickAlpha > 0.9999f) {
                    handleEvent(TaskQueue.Event("dog_fetch_catch", this@DogFetchBehavior))
                }
            }
            // When the track wait ends, a last catch attempt covers the case where the alpha never
            // passed the threshold; if the catch already happened, it does nothing.
            simpleStateUpdateWaitTrack(2, delta) { this.dispatchCatch() }
        }

        private fun dispatchCatch() {
            handleEvent(TaskQueue.Event("dog_fetch_catch", this@DogFetchBehavior))

        }
    }
}
