/*
 * Places the dog at navigation node 24, converted into its parent's coordinates and shifted 40 to
 * the left, sets level state 2, waits the given number of frames, then switches to run mode and
 * starts a MoveAction. onIdle queues nothing, so the script adds no steps after this sequence.
 */
package dog

import app.spine.SpineActor
import app.actor.action.SetModeCommand
import app.actor.action.MoveAction
import math.Vector2

class DelayedRunScript(actor: SpineActor, private val delayFrames: Long): DogBehavior(actor) {

    override fun onStart() {
        actor.clearAnimationTracks()
        val local = Vector2(0f, 0f)
        val point = landscape.navigation.node(24).position

        // The depth comes from the second component of the node position.
        actor.worldZ = point.data[1]
        actor.screenX = (homeView.globalToLocal(point, local).data[0] - 40f);

        this.setLevelState(2)

        // The delay is queued ahead of the mode and move commands, so the dog stands still for
        // delayFrames before it runs.
        addDelay(this.delayFrames)

        addCommand(SetModeCommand("run"))

        val moveAction = MoveAction(22, MoveAction.MoveKind.MOVE)

        addCommand(moveAction)

        motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    /** The view the dog is shown in: its parent on the stage. */
    private val homeView get() = actor.requireParent()

    override fun onIdle() {
    }
}
