package app.actor.action

import app.spine.AnimationOptions

/** Loops the actor's idle clip on track 0. */
class DogIdleTask : Command() {
    override fun describe() = "idle"

    override fun execute() {
        // The clip loops, so the task finishes at once instead of waiting for it.
        s.animator.playAnimation(0, AnimationOptions(s.actor.idleAnimation ?: "idle", true))
        finish()
    }
}
