package app.scene.base

import app.actor.action.PauseCommand as PauseTask
import app.spine.SpineActor

/**
 * The actor stays put on exit, and is hidden there.
 */
class ExitTargetTask(actor: SpineActor) : ActionContext("exit", actor) {

    override fun fillTasks() {
        addCommand(PauseTask())
        // then out of sight there, which ends the visit
        addCallback { actor.hide() }
        finish()
    }
}
