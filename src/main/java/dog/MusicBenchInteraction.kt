/*
 * The bench spot on node 34 that the dog uses while "music_play" is queued, with fixed offsets of
 * -180 and 100 and no flip. It starts a SitMusicScript for the dog, matching DogBoneScript, which
 * sends the dog to the bench for that task.
 */
package dog

import app.spine.SpineActor
import animal.TargetScriptAnimal
import landscape.LandscapeInfoHelper.LevelId
import app.script.ScriptBase

class MusicBenchInteraction(private val script: DogBehavior): TargetScriptAnimal(LevelId.BENCH) {
    init {

        nodeId = 34

        zOffset = 50f

        offsets = arrayOf(-180f, 100f)

        isFlipped = false

        isEnabled = true
    }

    override fun checkAvailable(): Boolean {
        return script.taskQueue.has("music_play");
    }

    override fun createTask(spineActor: SpineActor): ScriptBase {
        return SitMusicScript(spineActor)
    }
}
