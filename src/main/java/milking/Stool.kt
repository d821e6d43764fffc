package milking

import app.script.ScriptBase
import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** The milking stool by the cow: shown while grandma's milking script (script) runs. */
class Stool(view: ActorView) : SpineActor(view) {
    var script: ScriptBase? = null

    init {
        name = "stool"
        assetName = "grandma"
        atlasName = "grandma"
        skinNames = arrayOf("stool.skel")
        idleAnimation = "idle"
        isVisible = false
    }
}
