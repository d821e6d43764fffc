package horse

import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** The grey horse in the field: loops its idle clip. */
class GreyHorseActor(view: ActorView) : SpineActor(view) {
    init {
        name = "horse"
        assetName = "grandpa"
        atlasName = "grandpa"
        skinNames = arrayOf("horse.skel")
        idleAnimation = "idle"
    }

    override fun onPlayTick(deltaTime: Float) {
        // Sets the looping idle clip on track 0 at every tick.
        spineObject.state.setAnimation(0, "idle", true)
    }
}
