/*
 * A locked, fixed bench target at the milk bowl. It is offered only while the bowl is attached and
 * not active, and reaching it starts MilkBowlAnimation.
 */
package cat.script

import animal.TargetScriptAnimal
import landscape.LandscapeInfoHelper.LevelId
import app.scene.base.MilkBowl
import app.scene.base.Target
import app.script.ScriptBase
import app.spine.SpineActor

internal class MilkBowlScript(private val script: CatScriptBase) : TargetScriptAnimal(LevelId.BENCH) {

    init {
        nodeId = 2
        zOffset = MilkBowl.yOffset
        offsets = arrayOf(2f, 78f)
        rules = arrayOf(Target.Rule(1), Target.Rule(2), Target.Rule(3, 2))
        isFixedPosition = true
        isEnabled = true
        locked = true
    }

    private val milkBowl: MilkBowl
        get() = script.landscape.milkBowl

    /**
     * Reads the landscape's bowl on each check, so availability follows the bowl's current state.
     */
    override fun checkAvailable(): Boolean = milkBowl.isAttached && !milkBowl.isActive

    override fun createTask(spineActor: SpineActor): ScriptBase = MilkBowlAnimation(spineActor)

    override fun toString(): String = "TargetCatMilkBowl"
}
