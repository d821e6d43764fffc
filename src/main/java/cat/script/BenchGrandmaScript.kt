package cat.script

import animal.TargetScriptAnimal
import app.landscape.LandscapeInfoHelper.LevelId
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

/**
 * Bench target for the grandma scene; usable only while the grandma_bench event is set.
 */
internal class BenchGrandmaScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.BENCH) {

    init {
        setNodeId(34)
        setZOffset(40f)
        setOffsets(arrayOf(0f, 97.5f))
        setSide(1)
        // Two rules apply together, unlike the single rule used by the fishing target.
        setRules(arrayOf(Target.Rule(1), Target.Rule(3)))
        setFixedPosition(true)
        setEnabled(true)
    }

    override fun checkAvailable(): Boolean = script.eventBus.has("grandma_bench")

    override fun createTask(spineActor: SpineActor): ScriptBase = BenchGrandmaAnimation(spineActor)
}
