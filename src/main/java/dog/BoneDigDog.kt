/*
 * Ends the bone dig: it stands the dog, clears the bone_1 attachment and plays the end animation
 * with no blend, then a callback deactivates the dog and records a bone beside it.
 */
package dog

import animal.ActorPose
import app.actor.action.SetAttachmentCommand
import math.AngleUtils

class BoneDigDog(dog: DogActor) : DogBehavior(dog) {
    override fun getTransitionDuration(currentName: String, nextName: String): Float {
        return 0.0f
    }

    override fun onStart() {
        this.setPose(ActorPose.STAND)
        this.addCommand(SetAttachmentCommand("bone_1", ""))
        this.playAnimation("scene/digs/bone_end")
        this.addCallback {
            this.dog.active = false
            this.dog.setBone(
                this.dog.BoneData(
                    this.dog.worldX + AngleUtils.sign(this.dog.direction) * 40.0f,
                    this.dog.levelId
                )
            )
        }
        this.finish()
    }
}
