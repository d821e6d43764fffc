/*
 * Open actor target whose script for each actor is an ExitTargetTask.
 */
package app.scene.base

import app.script.ScriptBase
import app.spine.SpineActor

open class ExitTarget : ActorTarget() {

    override fun createTask(spineActor: SpineActor): ScriptBase {
        return ExitTargetTask(spineActor)
    }
}
