/*
 * A bench target on node 34 for one person. The dog is placed by a height offset taken from that
 * person's height plus 18, and the target is available only while the task queue holds that
 * person's activity id. Taking the target starts a HumanSitScript for that person.
 */
package dog

import activity.ActivityIds
import app.spine.SpineActor
import animal.TargetScriptAnimal
import app.scene.base.Target
import app.scene.base.HumanTarget
import human.HumanHeights
import landscape.LandscapeInfoHelper.LevelId
import app.script.ScriptBase

open class HumanBenchInteraction(private val human: HumanTarget, private val script: DogBehavior): TargetScriptAnimal(LevelId.BENCH) {
    init {

        nodeId = 34

        zOffset = 50f

        offsets = arrayOf(0f, getHumanHeight(human))

        side = 1

        rules = arrayOf(Target.Rule(1))

        isFlipped = true

        isEnabled = true
    }

    private fun getHumanHeight(human: HumanTarget): Float {
        // getValue throws NoSuchElementException when the person has no entry in the heights map.
        return HumanHeights.heights.getValue(human) + 18
    }

    /**
     * Queried through the owning script's task queue, so the target turns on and off along with
     * the activity.
     */
    override fun checkAvailable(): Boolean {
        return script.taskQueue.has(ActivityIds.ofHuman(human))
    }

    override fun createTask(spineActor: SpineActor): ScriptBase {
        return HumanSitScript(human, spineActor)
    }
}
