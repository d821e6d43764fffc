package trigger

import app.scene.base.ActionContext
import app.spine.SpineActor

/** A check run on every tick of the script it was added to; the base checks nothing. */
open class SceneTrigger(val actor: SpineActor) {
    /**
     * s is the running script's context on that tick.
     */
    open fun update(s: ActionContext) {}
}
