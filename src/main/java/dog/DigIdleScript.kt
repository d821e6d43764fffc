/*
 * While it is idle, the dog loops the dig animation and then waits a random time, so this sequence
 * repeats for as long as the script runs.
 */
package dog

import app.spine.SpineActor
import app.actor.action.WaitCommand
import app.actor.action.PlayAnimation
import random.RandomSource

class DigIdleScript(actor: SpineActor): DogBehavior(actor) {

    override fun onStart() {
        // The depth is taken from the current level, so the dog lines up with the ground it digs
        // in.
        this.actor.worldZ = level.z
        actor.isVisible = true
    }

    override fun onIdle() {
        addCommand(PlayAnimation("idle/digs", true))
        addCommand(WaitCommand(RandomSource.instance.nextInt(1000)))
    }
}
