/*
 * Runs the callback with s when executed and finishes at once, so it never waits on update.
 */
package app.actor.action

import app.scene.base.ActionContext

class CallbackCommand(private val callback: (ActionContext) -> Unit) : Command() {

    private val label: String = "callback"

    override fun describe(): String {
        return label
    }

    override fun execute() {
        callback.invoke(s)
        finish()
    }
}
