package circle

import app.scene.base.ActionContext
import app.spine.AnimationOptions
import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** An actor for any named skeleton of the village (the factory sets its skin names). */
open class SkelActor(view: ActorView) : SpineActor(view) {
    init {
        // Grandpa asset and atlas by default. The skin names choose the skeleton.
        assetName = "grandpa"
        atlasName = "grandpa"
        idleAnimation = "idle"
    }
}

/** Loops the actor's idle clip on track 0, forever. */
class CircleScript(actor: SkelActor) : ActionContext("circle", actor) {
    override fun onStart() {
        // Falls back to "idle" when idleAnimation is null. true makes it loop.
        animator.playAnimation(0, AnimationOptions(actor.idleAnimation ?: "idle", true))
    }
}
