/*
 * A bench target for the cat that stays fixed in place. It is offered only while the task queue
 * holds "grandma_bench", and reaching it starts BenchGrandmaAnimation on the arriving actor.
 */
package cat.script

import animal.TargetScriptAnimal
import landscape.LandscapeInfoHelper.LevelId
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

internal class BenchGrandmaScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.BENCH) {

    init {
        nodeId = 34
        zOffset = 40f
        offsets = arrayOf(0f, 97.5f)
        side = 1
        rules = arrayOf(Target.Rule(1), Target.Rule(3))
        isFixedPosition = true
        isEnabled = true
    }

    override fun checkAvailable(): Boolean = script.taskQueue.has("grandma_bench")

    override fun createTask(spineActor: SpineActor): ScriptBase = BenchGrandmaAnimation(spineActor)
}
