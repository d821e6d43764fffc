package app.scene.base

import actor.VillageActor
import app.actor.action.CallbackCommand
import app.actor.action.Command
import app.actor.action.DogAnimateTask
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.reflect.KClass
import app.spine.AnimationOptions
import app.spine.SpineActor

/** Base of the human scripts: clips on track 0 come with hand tracks (1, 2) and a rotation track (3). */
open class ActorScript(id: String, actor: SpineActor) : ActionContext(id, actor) {
    /**
     * One state of a human's home enter/exit sequence: the actor's clip on track 0 with the house door's clip
     * (animations = actor clip, house clip) at speed; it ends with the actor's clip.
     */
    open class Step : Command() {
        var animations: Pair<String?, String?>? = null
        var speed = 1f
            private set
        /**
         * Valid only when the command runs in an ActorScript; otherwise the cast throws.
         */
        val parentScript: ActorScript
            get() = s as ActorScript

        fun setSpeed(f: Float) {
            speed = f
        }

        fun isRunning() = !isFinished

        override fun describe(): String = javaClass.simpleName

        open fun run() {
            // No pair, no actor clip, or a clip that will not start ends the step at once.
            val (clip, door) = animations ?: return finish()
            val e = parentScript.animator.playAnimation(0, AnimationOptions(clip ?: return finish(), false, timeScale = speed)) ?: return finish()
            // The door's entry is linked only if it started, so onTick can copy the actor's time
            // to it.
            door?.let { parentScript.landscape.house().playAnimation(it, speed) }?.let { parentScript.linkedEntries.add(Pair(e, it)) }
        }

        override fun execute() = run()

        override fun update(dt: Float) = simpleStateUpdateWaitTrack(0, dt)
    }

    /** The step of a script that stands idle (nothing to play). */
    class DefaultTask : Step()

    /** Runs (or walks, in the current mode) a turn toward side, then runs on. */
    class RunTurn(private val side: Int) : Command() {
        override fun describe() = "runTurn($side)"

        override fun execute() {
            s.setRunMode()
            // Run mode is set even when no turn is needed.
            if (side == s.direction) return finish()
            s.animator.playAnimation(0, AnimationOptions("run/turn", false)) ?: finish()
        }

        /**
         * Facing changes to side only once the turn clip on track 0 is done.
         */
        override fun update(dt: Float) = simpleStateUpdateWaitTrack(0, dt) { s.direction = side }
    }

    /** Turns to side with the "<mode>/turn" clip; already facing it, it does nothing. */
    inner class TurnCommand(private val side: Int) : Command() {
        override fun describe() = "turn($side)"

        override fun execute() {
            if (side == direction) return finish()
            animator.playAnimation(0, AnimationOptions(actor.getBaseAnimation() + "/turn", false)) ?: finish()
        }

        override fun update(dt: Float) = simpleStateUpdateWaitTrack(0, dt) { direction = side }
    }

    /** The hand clip for track 1 + i that goes with baseAnim on track 0. */
    open fun getHandTrack(baseAnim: String, i: Int): String? = null

    /** The rotation clip that goes with walkAnim (z: rotate back to front). */
    open fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? = null

    override fun transition(cur: String, next: String, loop: Boolean) {
        super.transition(cur, next, loop)
        // 0..1 is inclusive: the hand clips go to tracks 1 and 2, looping as next does.
        for (i in 0..1) getHandTrack(next, i)?.let { animator.playAnimation(1 + i, AnimationOptions(it, loop)) }
        getRotationAnimation(next, true)?.let { animator.playAnimation(3, AnimationOptions(it, false)) }
    }

    /** Where the script begins: 1 = coming out of the house, else already outside. */
    private var startPoint = 0
    /** Actor and house door track pairs kept in step (door clip follows the actor's time). */
    val linkedEntries = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    fun setStartPoint(i: Int) {
        startPoint = i
    }

    fun isStartPoint(i: Int) = startPoint == i

    /** The class of the running command (its state). */
    val stateClass: KClass<*>?
        get() = commandQueue.currentType()

    /** False keeps the script's idle filler from playing clips under baseAnim (a scene plays them). */
    open fun canPlayAnim(baseAnim: String) = true

    /** Comes out of the house door (village point 1) with the actor's home-exit clips. */
    fun exitHome(variant: Int = 0) {
        placeAtPoint(1)
        addCommand(Step().also { it.animations = (actor as VillageActor).getHomeExitAnimations(variant) })
    }

    /** Shows the actor standing at village point i. */
    fun placeAtPoint(i: Int) {
        val p = navigation.node(i).position
        actor.worldX = p.x
        actor.worldZ = p.y
        actor.setVisible(true)
    }

    /** Walks back to the door (village point 1), goes in and hides. */
    fun createReturnTask(): Command = CallbackCommand {
        // Inserted at the head of the queue, ahead of the commands still waiting, in walk, enter,
        // hide order.
        commandQueue.add(0, listOf(DogAnimateTask(1), (actor as VillageActor).createHomeEnterStep(), CallbackCommand { actor.setVisible(false) }))
    }

    override fun onTick(ms: Long) {
        super.onTick(ms)
        // Sync before pruning, so a door clip gets the actor's final time on the tick the actor's
        // clip completes.
        for ((a, d) in linkedEntries) d.trackTime = a.trackTime
        linkedEntries.removeAll { it.first.isComplete }
    }

    /** Lets the current clip stop early and ends the script after it. */
    fun interrupt() {
        // With no current command, only finish() applies.
        commandQueue.current()?.allowInterrupt()
        finish()
    }
}
