package app.scene.base

import app.actor.action.PauseCommand as PauseTask
import app.spine.SpineActor

/**
 * Task that only pauses, so the actor stays put on exit.
 */
class ExitTargetTask(actor: SpineActor) : ActionContext("exit", actor) {

    override fun fillTasks() {
        addCommand(PauseTask())
    }
}
