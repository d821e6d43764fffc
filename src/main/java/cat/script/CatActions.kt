package cat.script

import animal.ActorPose
import app.actor.action.EndCommand
import app.scene.base.RandomRepeatScript
import app.spine.SpineActor
import util.RandomUtils
import village.GameTimes

/** Sits and plays one of the sit idles. */
class FirstAction(cat: CatActor) : CatScriptBase(cat) {
    override fun fillTasks() {
        setPose(ActorPose.SIT)
        playAnimation(RandomUtils.pick(sitIdleAnimations))
        finish()
    }
}

/** Lies down and plays one of the lying idles. */
class SecondAction(cat: CatActor) : CatScriptBase(cat) {
    override fun fillTasks() {
        setPose(ActorPose.LIE)
        playAnimation(RandomUtils.pick(lieIdleAnimations))
        finish()
    }
}

/** Looks down now and then while walking. */
class LookDownScript(actor: SpineActor) : RandomRepeatScript(actor) {
    override fun onEnter() {
        // Set on every entry, so each run starts with this chance.
        chance = 0.8f
    }

    override fun onIdle() = playAnimation("walk/tracks/look_down")
}

/** Plays clips in order, then ends. */
abstract class CatScene(actor: SpineActor, private vararg val clips: String) : CatScriptBase(actor) {
    protected val times: GameTimes
        get() = landscape.gameTimes

    override fun fillTasks() {
        // Clips are queued in the given order. EndCommand goes last, so the scene ends after the
        // final clip.
        clips.forEach { playAnimation(it) }
        addCommand(EndCommand())
    }
}

/** Petted by grandma on the bench; the visit is remembered. */
class BenchGrandmaAnimation(actor: SpineActor) : CatScene(actor, "scene/grandma_pet/start", "scene/grandma_pet/default", "scene/grandma_pet/end") {
    override fun onStop() {
        // The base stop runs before the visit is recorded.
        super.onStop()
        times.visitBench()
    }
}

/** At the tree while grandpa fishes, until caught. */
class FishingTreeAnimation(actor: SpineActor) : CatScene(actor, "scene/fisher/start", "scene/fisher/default", "scene/fisher/fishing_busted")

/** Drinks from the bowl: the bowl is in use meanwhile and empties; the visit is remembered. */
class MilkBowlAnimation(actor: SpineActor) : CatScene(actor, "scene/milk_bowl/start", "scene/milk_bowl/drink", "scene/milk_bowl/end") {
    override fun onStart() {
        // In use for the whole scene. onStop clears it.
        landscape.milkBowl.isActive = true
    }

    override fun onStop() {
        super.onStop()
        landscape.milkBowl.isActive = false
        // Each drink takes 0.34, floored at 0. A full bowl empties in three drinks: 1 → 0.66 →
        // 0.32 → 0.
        landscape.milkBowl.fullness = (landscape.milkBowl.fullness - 0.34f).coerceAtLeast(0f)
        times.visitMilkBowl()
    }
}

/** Climbs the tree and shakes it. */
class TreeShakeAnimation(actor: SpineActor) : CatScene(actor, "scene/tree/up", "scene/tree/shake", "scene/tree/down")
