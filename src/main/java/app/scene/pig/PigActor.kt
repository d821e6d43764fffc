package app.scene.pig

import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** The pig hidden in the house: it runs out of the door when grandpa goes in with the pig entrance. */
class PigActor(view: ActorView) : SpineActor(view) {
    init {
        name = "pig"
        assetName = "grandpa"
        atlasName = "grandpa"
        skinNames = arrayOf("pig.skel")
        idleAnimation = "scene/open_door"
        // Starts hidden, with the door-opening clip as its idle animation.
        isVisible = false
    }
}
