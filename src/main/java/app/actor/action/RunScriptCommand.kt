/*
 * Starts a script and stays unfinished until the script's finish signal fires; the optional
 * callback runs first, and finish is skipped if s is disposed by then.
 */
package app.actor.action

import app.scene.base.ActionContext
import app.script.ScriptBase

class RunScriptCommand (private val script: ScriptBase, private val callback: ((ActionContext) -> Unit)?): Command() {
    private val name = "runScript"

    override fun describe(): String {
        return name
    }

    override fun execute() {
        script.onFinishSignal.add {
            callback?.invoke(s)
            if (!s.isDisposed) {
                this.finish()
            }
        }
        s.runScript(script)

    }
}
