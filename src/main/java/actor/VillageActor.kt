package actor

import app.actor.action.CallbackCommand
import app.actor.action.Command
import app.scene.base.ActorScript
import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView
import yo.lib.mp.model.landscape.LandscapeInfo

/** A villager who leaves and enters the house: the actor's clip and the house door's clip play as a pair. */
open class VillageActor(view: ActorView) : SpineActor(view) {
    /** The step that walks the actor into the house (plain "home_in" with the door's "open_home_in"). */
    open fun createHomeEnterStep(): ActorScript.Step = ActorScript.Step().also { it.animations = Pair("home_in", "open_home_in") }

    /** (actor clip, house clip) of the home exit variant. */
    open fun getHomeExitAnimations(variant: Int): Pair<String?, String?> = Pair("home_out", "open_home_out")

    /** The landscape's record (timestamps of the villager's chores). */
    val landscapeInfo: LandscapeInfo
        get() = getLandscape().requireInfo()

    /** Back to the setup pose with no clip playing. */
    fun resetPose() = clearAnimationTracks()

    /**
     * Wraps resetPose in a queued command, so the clip tracks clear only when the script's queue
     * reaches this command, not when the action is built.
     */
    fun createResetAction(): Command = CallbackCommand { resetPose() }

    /** Distance covered by anim played at speed, where area is the area under its speed curve at walkSpeed over the clip's progress (0..1). */
    protected fun computeAnimationDistance(anim: String, speed: Float, area: Float): Float =
        speed * spineObject.state.getAnimationDuration(anim) * area / walkSpeed
}
