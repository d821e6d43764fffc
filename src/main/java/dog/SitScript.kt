/*
 * Seats the dog at once on a fresh animation track, then keeps howling with short random pauses on
 * each idle tick.
 */
package dog

import app.spine.SpineActor
import app.actor.action.PlayAnimation
import app.actor.action.WaitCommand
import random.RandomSource

class SitScript(actor: SpineActor): DogBehavior(actor) {

    override fun onStart() {
        // Tracks are cleared first, so the sit pose is not blended with a clip left over from
        // before.
        this.actor.clearAnimationTracks()
        addCommand(PlayAnimation("sit/default"))
    }

    override fun onIdle() {
        addCommand(Howl(0))
        addCommand(WaitCommand(RandomSource.instance.nextInt(1000)))
    }
}
