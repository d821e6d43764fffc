/*
 * Starts a dog on the road: it clears animation tracks, shows the dog at x 0 on ROAD and runs a
 * DogBoneScript carrying a SceneTrigger, with inertia turned off.
 */
package dog

import app.spine.SpineActor
import landscape.LandscapeInfoHelper
import trigger.SceneTrigger

class RoadEntranceDog(actor: SpineActor) : DogBehavior(actor) {
    init {
        this.dog.levelId = LandscapeInfoHelper.LevelId.ROAD
        this.motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun onStart() {
        this.actor.clearAnimationTracks()
        this.enterFromRoad()
    }

    private fun enterFromRoad() {
        this.dog.show()
        this.dog.levelId = LandscapeInfoHelper.LevelId.ROAD
        this.dog.worldX = 0.0f
        val spineActor = this.dog
        val boneScript = DogBoneScript(this.dog)
        boneScript.addTrigger(SceneTrigger(this.dog))
        spineActor.runScript(boneScript)
    }

    /**
     * Empty overrides replace the base idle and stop handling, so the running script alone drives
     * the dog.
     */
    override fun onIdle() {
    }

    override fun onStop() {
    }
}
