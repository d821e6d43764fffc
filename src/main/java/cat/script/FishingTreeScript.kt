package cat.script

import animal.TargetScriptAnimal
import app.landscape.LandscapeInfoHelper.LevelId
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

/**
 * Tree target for the fishing scene, available only while the fishing event is active.
 */
internal class FishingTreeScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.TREE) {

    init {
        val season = script.host.context.model.seasons.season()
        setNodeId(18)
        // Winter gets its own z offset and x offset, presumably to match a different tree layout.
        setZOffset(if (season == "winter") -42f else -10f)
        setOffsets(if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f))
        setSide(2)
        setRules(arrayOf(Target.Rule(1)))
        setFixedPosition(true)
        setEnabled(true)
    }

    override fun checkAvailable(): Boolean = script.eventBus.has("fishing")

    override fun createTask(spineActor: SpineActor): ScriptBase = FishingTreeAnimation(spineActor)
}
