package app.scene.base

import app.actor.action.Command
import app.spine.AnimationOptions
import app.spine.SpineActor

/** Base of the human scripts: clips on track 0 come with hand tracks (1, 2) and a rotation track (3). */
open class ActorScript(id: String, actor: SpineActor) : ActionContext(id, actor) {
    /** One state of a human's home enter/exit sequence. */
    open class Step {
        open fun run() {}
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
    open fun getRotationAnimation(walkAnim: String, z: Boolean): String? = null

    override fun transition(cur: String, next: String, loop: Boolean) {
        super.transition(cur, next, loop)
        for (i in 0..1) getHandTrack(next, i)?.let { animator.playAnimation(1 + i, AnimationOptions(it, loop)) }
        getRotationAnimation(next, true)?.let { animator.playAnimation(3, AnimationOptions(it, false)) }
    }

    /** Lets the current clip stop early and ends the script after it. */
    fun interrupt() {
        commandQueue.current()?.allowInterrupt()
        finish()
    }
}
