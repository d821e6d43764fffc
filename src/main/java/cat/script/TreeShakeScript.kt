/*
 * A fixed tree target that starts TreeShakeAnimation.
 */
package cat.script

import animal.TargetScriptAnimal
import landscape.LandscapeInfoHelper.LevelId
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

internal class TreeShakeScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.TREE) {


    init {
        nodeId = 8
        zOffset = -1f
        offsets = arrayOf(-132f, -10f)
        rules = arrayOf(Target.Rule(1, 2), Target.Rule(2, 1))
        isFixedPosition = true
        isEnabled = true
    }

    /**
     * Always available, so only the checks in createGate decide whether the shake is offered.
     */
    override fun checkAvailable(): Boolean = true

    override fun createTask(spineActor: SpineActor): ScriptBase = TreeShakeAnimation(spineActor)
}
