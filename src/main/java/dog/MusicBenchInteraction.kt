package dog

import app.spine.SpineActor
import animal.TargetScriptAnimal
import scene.level.EnvironmentLevelId
import util.ScriptBase

/**
 * Lets the dog sit on the bench only while "music_play" is active; the range spans -180 to 100.
 */
class MusicBenchInteraction(private val script: DogBehavior): TargetScriptAnimal(EnvironmentLevelId.BENCH) {
    init {

        size = 34

        scale = 50f

        setRange(arrayOf(-180f, 100f))

        isFlip = false

        isEnabled = true
    }

    override fun checkAvailable(): Boolean {
        return script.owner.hasActivity("music_play");
    }

    override fun createTask(spineActor: SpineActor): ScriptBase {
        return SitMusicScript(spineActor)
    }
}
