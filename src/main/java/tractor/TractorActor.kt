package tractor

import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** The tractor by the barn: loops its idle clip. */
class TractorActor(view: ActorView) : SpineActor(view) {
    init {
        name = "tractor"
        assetName = "grandpa"
        atlasName = "grandpa"
        // The skeleton file within the shared "grandpa" asset and atlas.
        skinNames = arrayOf("tractor.skel")
        idleAnimation = "idle"
    }

    override fun onPlayTick(deltaTime: Float) {
        spineObject.state.setAnimation(0, "idle", true)
    }
}
