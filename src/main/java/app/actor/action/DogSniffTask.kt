package app.actor.action

import app.spine.AnimationOptions

/** Plays "idle/sniffing" (the idle clip if the skeleton lacks it) and waits for it. */
class DogSniffTask : Command() {
    override fun describe() = "sniff"

    override fun execute() {
        val name = if (s.spineObject.state.hasAnimation(SNIFF)) SNIFF else s.actor.idleAnimation ?: "idle"
        // If no entry comes back, the task finishes at once rather than waiting on an empty track.
        s.animator.playAnimation(0, AnimationOptions(name, false)) ?: finish()
    }

    override fun update(dt: Float) = simpleStateUpdateWaitTrack(0, dt)

    private companion object {
        const val SNIFF = "idle/sniffing"
    }
}
