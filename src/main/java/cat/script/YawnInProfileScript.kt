/*
 * Places the cat 100 units left of node 23 and 300 units further in z, facing direction 1, then
 * queues the profile yawn clip on each idle.
 */
package cat.script

import app.actor.action.PlayAnimation
import app.spine.SpineActor

class YawnInProfileScript(actor: SpineActor) : CatScriptBase(actor) {
    init {
        // loops: onIdle runs until the script is finished
    }

    override fun onEnter() {
        actor.clearAnimationTracks()
        val node = navigation.node(23)
        val p = node.position
        actor.setWorldX(p.data[0] - 100f)
        actor.setWorldZ(p.data[1] + 300)
        actor.setDirection(1)
        // Copied back from the actor so the script's direction matches the facing just set.
        direction = actor.direction
        actor.setVisible(true)
    }

    override fun onIdle() {
        addCommand(PlayAnimation("idle/yawns_in_profile", true))
    }
}
