/*
 * Abstract target whose availability check and per-actor script creation are public wrappers over
 * protected overridable hooks; availability defaults to true.
 */
package app.scene.base

import app.script.ScriptBase
import app.spine.SpineActor

abstract class ActorTarget : Target() {

    fun isAvailable() = checkAvailable()

    protected open fun checkAvailable() = true

    protected abstract fun createTask(spineActor: SpineActor): ScriptBase

    fun createTaskFor(spineActor: SpineActor): ScriptBase = createTask(spineActor)
}
