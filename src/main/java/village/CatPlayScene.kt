package village

import animal.Animal
import animal.TargetScriptAnimal
import app.actor.action.BarrierCommand
import app.actor.action.EndCommand
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.script.ScriptBase
import app.spine.SpineActor
import cat.script.CatScriptBase
import grandma.CatGrandmaScript
import grandma.Grandma
import landscape.LandscapeInfoHelper.LevelId

/** Grandma (side A) plays with the cat (side B) at the tree: three rounds of play clips, in step. */
class CatPlayScene(grandma: Grandma, cat: Animal) : VillageRoutine(grandma, cat) {
    /**
     * Rounds played per side: index 0 for fillA, 1 for fillB.
     */
    private val rounds = IntArray(2)

    /** Grandma's spot by the tree. */
    inner class Entry : ActorTarget() {
        val scene: CatPlayScene
            get() = this@CatPlayScene

        init {
            // Same node as the cat's spot, offset 60 to the left where the cat is 40 to the right.
            nodeId = 18
            xOffset = -60f
            level = LevelId.TREE
            side = 2
        }

        override fun createTask(spineActor: SpineActor): ScriptBase = CatGrandmaScript(spineActor as Grandma, this)
    }

    /** The cat's spot at the tree; arrived, the cat enters its activity and joins the scene. */
    inner class CatPlayContext : TargetScriptAnimal(LevelId.TREE) {
        init {
            nodeId = 18
            xOffset = 40f
            side = 1
            isFixedPosition = true
        }

        override fun createTask(spineActor: SpineActor): ScriptBase = object : CatScriptBase(spineActor) {
            override fun fillTasks() {
                // Enters only when an activity is pending, but joins either way.
                if (actor.pendingActivity != null) actor.enterActivity()
                join(this)
            }
        }
    }

    private fun fill(s: ActionContext, side: Int, anim: String) {
        // Post-increment: rounds 0, 1 and 2 play, and the fourth call ends. Each side counts on
        // its own.
        if (rounds[side]++ >= 3) return s.addCommand(EndCommand())
        // Each round queues a barrier, then its clip.
        s.addCommand(BarrierCommand())
        s.playAnimation(anim)
    }

    override fun fillA(s: ActionContext) = fill(s, 0, "cat_play/default")

    override fun fillB(s: ActionContext) = fill(s, 1, "scene/grandma_play/default")

    override fun onFinish() {
        // Finishes b's actor activity.
        b.actor.finishActivity()
    }
}
