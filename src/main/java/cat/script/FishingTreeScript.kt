/*
 * A fixed tree target for the cat, offered while the task queue holds "fishing". Reaching it
 * starts FishingTreeAnimation.
 */
package cat.script

import animal.TargetScriptAnimal
import landscape.LandscapeInfoHelper.LevelId
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

internal class FishingTreeScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.TREE) {

    init {
        // Winter gets its own z offset and x offsets; every other season id shares the remaining
        // values.
        val season = script.actor.getLandscape().seasonController.getId()
        nodeId = 18
        zOffset = if (season == "winter") -42f else -10f
        offsets = if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        side = 2
        rules = arrayOf(Target.Rule(1))
        isFixedPosition = true
        isEnabled = true
    }

    override fun checkAvailable(): Boolean = script.taskQueue.has("fishing")

    override fun createTask(spineActor: SpineActor): ScriptBase = FishingTreeAnimation(spineActor)
}
