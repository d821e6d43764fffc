package grandma

import app.actor.action.CallbackCommand
import app.actor.action.DogAnimateTask
import app.actor.action.EndCommand
import app.actor.action.PlayAnimation
import app.script.ScriptBase
import app.spine.SpineActor
import village.CatPlayScene
import village.setGmtTimestamp

/** Walks out of the house to a few points and back; Pose is the rest on the way. */
class GrandmaWalk(g: SpineActor) : GrandmaScript("grandma_walk", g) {
    inner class Pose : PlayAnimation("idle/0")

    override fun fillTasks() {
        /**
         * When point 1 is the start point, grandma walks out of the house; otherwise she is placed
         * at point 1.
         */
        if (isStartPoint(1)) exitHome() else placeAtPoint(1)
        addCommand(DogAnimateTask(9))
        addCommand(Pose())
        addCommand(DogAnimateTask(15))
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }
}

/** Walks to seat spot (0 the bench, 1 the stump) and sits a while (Pose). */
class GrandmaSit(g: SpineActor, private val spot: Int) : GrandmaScript("grandma_sit", g) {
    inner class Pose : PlayAnimation("bench/sit_idle")

    override fun fillTasks() {
        if (isStartPoint(1)) exitHome() else placeAtPoint(1)
        /**
         * Spot 0 goes to node 34, and any other spot goes to 35.
         */
        addCommand(DogAnimateTask(if (spot == 0) 34 else 35))
        playAnimation("bench/sit_start")
        repeat(3) { addCommand(Pose()) }
        playAnimation("bench/sit_finish")
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }
}

/** Milks the cow on the stool; the stool shows while this runs. Remembers when (cow_milking_timestamp). */
class GrandmaMilking(g: SpineActor) : GrandmaScript("grandma_milking", g) {
    private val stool get() = landscape.milkingStool

    override fun fillTasks() {
        if (isStartPoint(1)) exitHome() else placeAtPoint(1)
        addCommand(DogAnimateTask(23))
        // The stool shows and takes its script before any milking clip plays.
        addCallback {
            stool.isVisible = true
            stool.runScript(StoolUse(this))
        }
        playAnimation("milking/start")
        repeat(3) { playAnimation("milking/default") }
        playAnimation("milking/end")
        // The timestamp is written only after the end clip, so a cancelled milking leaves the
        // previous one.
        addCallback { getGrandma().getLandscape().requireInfo().setGmtTimestamp("cow_milking_timestamp") }
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }

    override fun onStop() {
        super.onStop()
        (stool.getScript() as? StoolUse)?.takeIf { it.milking === this }?.let {
            it.finish()
            stool.isVisible = false
        }
    }

    /** The stool's script while milking: cancelling it cancels the milking. */
    private class StoolUse(val milking: ScriptBase) : ScriptBase() {
        override fun onStop() {
            // Only a cancel passes through to the milking; a normal finish does not.
            if (isCancelled) milking.cancel()
        }
    }
}

/** A walk asked for by the user: out and back in. */
class GrandmaUserWalk(g: SpineActor) : GrandmaScript("grandma_user_walk", g) {
    override fun fillTasks() {
        exitHome()
        addCommand(DogAnimateTask(15))
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }
}

/** Carries the milk bowl out ("take_out": a full bowl is set down) or back in ("take_in"). */
class MilkBowlScript(private val action: String, g: SpineActor) : GrandmaScript("grandma_milk_bowl", g) {
    override fun fillTasks() {
        exitHome()
        addCommand(DogAnimateTask(2))
        playAnimation("milk_bowl/$action")
        // take_out leaves the bowl to be emptied after loading, and any other action disposes of
        // it.
        addCallback { if (action == "take_out") landscape.milkBowl.emptyAfterLoad() else landscape.milkBowl.dispose() }
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }
}

/** Grandma walks to her spot by the tree and plays with the cat until the scene ends. */
class CatGrandmaScript(g: Grandma, private val entry: CatPlayScene.Entry) : GrandmaScript("play_cat_grandma", g) {
    override fun fillTasks() {
        exitHome()
        addCommand(DogAnimateTask(entry.nodeId))
        // No return task or EndCommand, unlike the other scripts; what follows is left to the cat
        // scene.
        addCommand(CallbackCommand { entry.scene.join(this) })
    }
}
