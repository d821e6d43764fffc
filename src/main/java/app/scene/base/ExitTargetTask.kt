package app.scene.base

import app.actor.action.PauseCommand
import app.spine.SpineActor

/**
 * The actor stays put on exit, and is hidden there.
 */
class ExitTargetTask(actor: SpineActor) : ActionContext("exit", actor) {

    override fun fillTasks() {
        addCommand(PauseCommand())
        // then out of sight there, which ends the visit
        addCallback { actor.hide() }
        finish()
    }
}
