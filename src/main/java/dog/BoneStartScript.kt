/*
 * Starts the bone-dig scene without blending between clips, since every transition lasts zero. In
 * one case out of five a happy back clip is played and the script ends. Otherwise a bone clip is
 * queued, then an idle frame command, a bone attachment and a callback that marks the dog active
 * and clears its bone.
 */
package dog

import app.actor.action.SetAnimationFrameCommand
import app.actor.action.SetAttachmentCommand
import random.RandomSource
import util.RandomUtils
import app.script.ScriptBase

class BoneStartScript(dog: DogActor): DogBehavior(dog) {

    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }

    override fun onStart() {
        val rs = RandomSource.instance
        // A draw of 0.2 or more, about four times in five, takes the longer path below.
        if (rs.nextFloat() < .2f) {
            // One of the three clips is picked, and no attachment or callback is queued on this
            // path.
            val scene = RandomUtils.pick(arrayOf("scene/digs/bone_start_happy_back", "scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff"))
            this.playAnimation(scene)
            this.finish()
            return
        }

        // A coin flip chooses between the plain and the happy bone clip.
        val boneScene = if (rs.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy"

        this.playAnimation(boneScene)

        val frameCommand = SetAnimationFrameCommand("idle/default")
        // held at its first frame: the command stops the clip there
        addCommand(frameCommand)

        // Attaches the bone to the "bone_1" slot, so it shows from here on.
        addCommand(SetAttachmentCommand("bone_1", "bone_1"))

        // Runs after the queued commands: the dog becomes active, and its stored bone is cleared.
        addCallback { finishBoneStart(it) }

        finish()
    }

    private fun finishBoneStart(d: ScriptBase) {
        dog.active = true
        dog.setBone(null)
    }
}
