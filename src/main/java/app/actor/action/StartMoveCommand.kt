/*
 * Starts movement by playing the base animation's "/start" variant once on track 0, optionally
 * entering run mode first. Each update then moves the actor until track 0 completes.
 */
package app.actor.action

import app.spine.AnimationOptions

class StartMoveCommand(private val run: Boolean = false) : Command() {

    private val description = "startMove(run=${run})"

    override fun describe(): String {
        return description
    }

    override fun update(dt: Float) {
        simpleStateUpdateWaitTrack(0, dt)
    }

    override fun execute() {
        s.actor.setVisible(true)
        if (run) {
            s.setRunMode()
        }

        s.animator.playAnimation(0, AnimationOptions(s.actor.getBaseAnimation() + "/start", false))

    }
}
