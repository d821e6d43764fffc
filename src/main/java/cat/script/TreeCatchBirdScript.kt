package cat.script

import app.spine.AnimationOptions
import app.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Places the cat up in the tree and plays the bird catching scene.
 */
class TreeCatchBirdScript(actor: SpineActor) : CatScriptBase(actor) {
    init {
        // loops: onIdle runs until the script is finished
    }

    override fun onEnter() {
        actor.clearAnimationTracks()
        // Positions the cat 120 units left of tree node 8, facing direction 2.
        val node = navigation.node(8)
        val p = node.position
        actor.setWorldX(p.data[0] - 120f)
        actor.setWorldZ(p.data[1])
        actor.setDirection(2)
        direction = 2
        actor.setVisible(true)
        val e: SpineTrackEntry = checkNotNull(
            animator.playAnimation(0, AnimationOptions("scene/tree/up_catch_bird", false, false))
        )
        // Starts 120 frames, 4 seconds, into the animation, taking 30 frames per second.
        e.setTrackTime(120 / 30.0f)
    }

    /**
     * Left empty so the scene animation is not replaced.
     */
    override fun onIdle() {
        // disable regular update
    }
}
