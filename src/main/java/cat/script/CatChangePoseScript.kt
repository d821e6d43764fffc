/*
 * Moves the cat from its current pose to a target pose. It queues the transition clips in order,
 * relying on the ActorPose ordering STAND, SIT, LIE, LIE_BACK, and records the new pose only after
 * the clips have played.
 */
package cat.script

import animal.ActorPose
import app.actor.action.CallbackCommand
import app.actor.action.Command
import app.actor.action.PlayAnimation

class CatChangePoseScript(private val targetPose: ActorPose) : Command() {
    val cat: Cat
        get() = s.actor as Cat

    override fun describe(): String = "CatChangePose"

    override fun execute() {
        val pose = cat.pose
        if (pose == targetPose) {
            finish()
            return
        }

        val commands: MutableList<Command> = mutableListOf()

        // Toward a later pose each step adds its clip, so SIT to LIE_BACK queues sit_to_rest and
        // then rest_to_back.
        if (pose < targetPose) {
            if (pose == ActorPose.STAND) {
                commands.add(PlayAnimation("sit/start"))
            }

            if (pose <= ActorPose.SIT && targetPose >= ActorPose.LIE) {
                commands.add(PlayAnimation("lie/rest/sit_to_rest"))
            }

            if (pose <= ActorPose.LIE && targetPose == ActorPose.LIE_BACK) {
                commands.add(PlayAnimation("lie/back/rest_to_back"))
            }
        } else if (pose > targetPose) {
            if (pose == ActorPose.LIE_BACK && targetPose <= ActorPose.LIE) {
                commands.add(PlayAnimation("lie/back/back_to_rest"))
            }

            if (pose >= ActorPose.LIE && targetPose <= ActorPose.SIT) {
                commands.add(PlayAnimation("lie/rest/rest_to_sit"))
            }

            if (pose >= ActorPose.SIT && targetPose == ActorPose.STAND) {
                commands.add(PlayAnimation("sit/end"))
            }
        }

        commands.add(CallbackCommand { cat.pose = targetPose })
        // The clips go in at the front of the queue, so the change runs before anything already
        // queued, while this command itself ends at once.
        s.commandQueue.add(0, commands)
        finish()
    }
}
