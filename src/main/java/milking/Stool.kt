package milking

import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** The milking stool by the cow: shown while grandma milks; its script stands for her milking script. */
class Stool(view: ActorView) : SpineActor(view) {
    init {
        name = "stool"
        // Drawn from the grandma asset and atlas; hidden until the milking shows it.
        assetName = "grandma"
        atlasName = "grandma"
        skinNames = arrayOf("stool.skel")
        idleAnimation = "idle"
        isVisible = false
    }
}
