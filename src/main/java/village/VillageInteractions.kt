package village

import app.actor.action.EndCommand
import app.scene.base.GardenActorFactory
import app.scene.base.ActionContext
import app.scene.base.Target
import app.scene.grandpadog.ActionScene
import app.scene.base.VillageEvent
import app.scene.base.VillageLifePart
import app.scene.grandpadog.BenchScene
import app.scene.grandpadog.GrandmaActionScene
import app.scene.grandpadog.GrandpaActor
import app.scene.grandpadog.GrandpaDogPlayScene
import app.spine.SpineActor
import app.task.TaskQueue
import dog.DogActor
import grandma.GrandmaScript
import landscape.LandscapeInfoHelper.LevelId
import movement.MoveToTarget
import task.EventTaskNames
import time.TimeUtil
import kotlin.random.Random

/**
 * The interactions director: when grandpa is free it makes a scene with the dog or grandma whose conditions hold
 * (the dog free on the road; grandma at home; the hour and season), and keeps it as current until it ends.
 */
class VillageInteractions(private val life: VillageLifePart) {
    /**
     * The scene or routine under way. While it is set, createScript makes nothing new; the
     * onFinish hook of the returned script resets it.
     */
    var current: Any? = null

    fun isBusy() = current != null

    /** Grandpa's side of a new scene, or null when none fits now. withGrandma: scenes with grandma may be made. */
    fun createScript(withGrandma: Boolean): ActionContext? {
        // Only one interaction at a time; a caller gets null until the current one has finished.
        if (isBusy()) return null
        val grandpa = life.grandpa
        val dog = life.dog as? DogActor
        val grandma = life.grandma()
        // Makers are lambdas so that only the ones tried have effects. Each sets current itself,
        // and the ones that can fail reset it.
        val makers = ArrayList<() -> ActionContext?>()
        if (dog != null && dog.isVisible && dog.levelId == LevelId.ROAD && !dog.hasActivity()) {
            makers.add { stickPlay(grandpa, dog) }
            // This maker never returns null, so whenever the dog is free on the road some scene is
            // made.
            makers.add { GrandpaDogPlayScene(grandpa).also { current = it } }
            makers.add { sausage(grandpa, dog) }
        }
        if (withGrandma && !grandma.isVisible && grandma.getScript() == null && !grandma.hasActivity()) {
            val hour = TimeUtil.getHour(life.villageLandscape.context.momentModel.moment.localTime)
            // The hour decides the kind: 18:00 or later gives kind 1 (sleep), earlier gives kind 0
            // (nap). For example, 17:59 is a nap.
            makers.add { bench(grandpa, grandma, if (hour >= 18) 1 else 0) }
            // The Mona Lisa scene (kind 2) is only offered outside winter.
            if (life.villageLandscape.seasonController.getId() != "winter") makers.add { bench(grandpa, grandma, 2) }
            makers.add { pattyCake(grandpa, grandma) }
        }
        // The order is random, and the first maker that returns non-null wins. Refused dog
        // requests fall through to the next maker.
        makers.shuffle(Random)
        return makers.firstNotNullOfOrNull { it() }?.also {
            // Grandpa is placed at the door and shown before his scene runs.
            if (!grandpa.isVisible) outside(grandpa)
            it.onFinish { current = null; grandpa.clearActivity() }
        }
    }

    /** Steps out of the house door (village point 1). */
    private fun outside(actor: SpineActor) {
        // The node's y is used as the world z (depth).
        val p = life.navigation.node(GardenActorFactory.HOME_POINT).position
        actor.worldX = p.x
        actor.worldZ = p.y
        actor.isVisible = true
    }

    private fun stickPlay(grandpa: GrandpaActor, dog: DogActor): ActionContext? {
        val scene = DogStickPlayScene(grandpa, dog)
        // played rightward, toward the village's middle: left of the door (the scene's lane) the dog's spot is out of the view
        scene.direction = 2
        // current is set before the dog is asked. On refusal, both current and grandpa's pending
        // activity are rolled back so the next maker starts clean.
        current = scene
        grandpa.pendingActivity = "play_dog_grandpa"
        if (dog.handleRequest("play_dog_grandpa")) return goTo(grandpa, scene.GrandpaPlayActor())
        grandpa.pendingActivity = null
        current = null
        return null
    }

    private fun sausage(grandpa: GrandpaActor, dog: DogActor): ActionContext? {
        val routine = InteractionDogEatsSausage(grandpa, dog)
        // On success current stays the routine, while grandpa gets only its give script.
        current = routine
        if (dog.handleRequest("dog_eats_sausage")) return routine.GiveScript()
        current = null
        return null
    }

    /** Grandpa on the bench with grandma: kind 0 nap, 1 sleep, 2 Mona Lisa (grandpa paints). */
    private fun bench(grandpa: GrandpaActor, grandma: SpineActor, kind: Int): ActionContext {
        // Grandma's side starts first. The routine is built with NOW, so both sides form a group
        // at once.
        val side = GrandmaBench(grandma, kind == 2)
        grandma.runScript(side)
        val a = if (kind == 2) GrandmaActionScene(grandpa) else BenchScene(grandpa)
        // current is the routine, but the caller gets grandpa's scene; its onFinish is what frees
        // the director.
        current = when (kind) {
            0 -> BenchNapRoutine(a, side, VillageRoutine.StartNow.NOW)
            1 -> BenchSleepRoutine(a, side, VillageRoutine.StartNow.NOW)
            else -> GrandmaMonaLisaScene(a, side, VillageRoutine.StartNow.NOW)
        }
        return a
    }

    private fun pattyCake(grandpa: GrandpaActor, grandma: SpineActor): ActionContext {
        grandpa.pendingActivity = "patty_cake"
        grandma.pendingActivity = "patty_cake"
        // Grandma appears at the door, then walks to her patty-cake spot. Her activity is cleared
        // when the walk ends.
        outside(grandma)
        grandma.runScript(MoveToTarget(grandma, PattyCakeBehaviour.GrandmaPattyCake()).apply { onFinish { grandma.clearActivity() } })
        return goTo(grandpa, PattyCakeBehaviour.GrandpaPattyCake())
    }

    /** Grandpa walks to target (and runs its task there): a scene of his, as his day runs only scenes. */
    private fun goTo(grandpa: GrandpaActor, target: Target) = object : ActionScene("go", grandpa) {
        override fun fillTasks() {
            runCommand(MoveToTarget(actor, target))
            addCommand(EndCommand())
        }
    }

    /** Grandma at the bench (or posing by the easel) for a routine; announces it on the task queue while there. */
    class GrandmaBench(g: SpineActor, private val posing: Boolean) : GrandmaScript("grandma_bench", g) {
        /**
         * These tasks are only queued for the bench, never when posing. onStop removes them in
         * either case.
         */
        private val tasks = listOf(EventTaskNames.nameOf(VillageEvent.GRANDMA_BENCH), "grandma_bench")

        override fun fillTasks() {
            // When posing she stands at point 11 by the easel; otherwise she sits at point 34 on
            // the bench.
            placeAtPoint(if (posing) 11 else 34)
            if (!posing) tasks.forEach { taskQueue.add(TaskQueue.Task(it, this)) }
        }

        override fun onStop() {
            super.onStop()
            tasks.forEach { taskQueue.remove(it) }
            // Grandma is hidden whenever her side stops, so the next createScript sees her as
            // away.
            actor.setVisible(false)
        }
    }
}
