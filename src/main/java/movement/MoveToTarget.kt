package movement

import app.actor.action.GoAction
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.scene.base.Target
import app.spine.SpineActor

/** Walks the actor to the target and stops there; an ActorTarget's own task runs on arrival. */
class MoveToTarget(actor: SpineActor, private val target: Target) : ActionContext("moveToTarget", actor) {
    override fun fillTasks() {
        setWalkMode()
        // The walk ends with a stop; exact placement applies only to a fixed-position target.
        addCommand(GoAction(target.resolvePoint(this)).apply {
            setStop(true)
            setExact(target.isFixedPosition)
        })
        // Queued after the walk, so the target's task runs on arrival.
        if (target is ActorTarget) runCommand(target.createTaskFor(actor))
        finish()
    }
}
