/*
 * Coordinates a stick game between grandpa and the dog as two scripts that are refilled step by
 * step: fillA queues grandpa's side and fillB the dog's. Both advance one shared stepCount, which
 * also picks the phase. The first two fills only hide or stand the dog, and fills continue until
 * stepCount reaches 20, when each side finishes its activity and ends. The inner targets place
 * grandpa on a navigation node and the dog petOffsetX beside it, and the two custom animations
 * toggle the shared shadow from the playback time of track 0.
 */
package village

import animal.ActorPose
import animal.TargetScriptAnimal
import app.actor.action.BarrierCommand
import app.actor.action.EndCommand
import app.actor.action.GoAction
import app.actor.action.PauseCommand
import app.actor.action.PlayAnimation
import app.actor.action.SetDogVisibleTask
import app.actor.action.StartMoveCommand
import app.actor.action.WalkToCommand
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.scene.base.GardenActorFactory
import app.scene.base.GoHouseTarget
import app.scene.base.VillageLandscape
import app.scene.grandpadog.ActionScene
import app.scene.grandpadog.GrandpaActor
import app.spine.SpineActor
import dog.DogActor
import dog.DogBehavior
import math.Vector2
import landscape.LandscapeInfoHelper
import math.AngleUtils
import movement.MoveToTarget
import random.RandomSource
import app.script.ScriptBase

class DogStickPlayScene(val grandpa: GrandpaActor, val dog: DogActor) : VillageRoutine(grandpa, dog) {
    /**
     * The cast throws ClassCastException when grandpa's landscape is not a VillageLandscape, so
     * construction fails at once.
     */
    private val village = grandpa.landscape as VillageLandscape
    val villageScene = village.lifePart
    /**
     * spotType, laneIndex and direction are read live by x, y and stickTarget, but
     * GrandpaPlayActor and DogStandActor copy them in their init blocks, so set them before
     * creating those targets.
     */
    var spotType = LandscapeInfoHelper.LevelId.ROAD
        private set
    var laneIndex = 1
    var direction = 1
    /**
     * Counts pairs of steps: fills stop once stepCount / 2 reaches this, i.e. at stepCount 20.
     */
    private val maxSteps = 10
    val shadow = GardenActorFactory.createShadow(villageScene.stage)
    private var phase: DogPhase = DogPhase.IDLE
    /**
     * Shared by both scripts: every fillA and fillB that doesn't end advances it by one.
     */
    private var stepCount: Int = 0
    /**
     * When true, THROW_STICK uses throw_stick2 instead of ThrowStickAction; a FAKE_THROW callback
     * sets it back to false.
     */
    private var stickThrown = false

    enum class DogPhase {
        IDLE,
        THROW_STICK,
        FAKE_THROW,
        CATCH_STICK_IN_AIR,
        BACK_WITH_NOTHING,
        PET_DOG,
        WREST_STICK
    }


    /**
     * Recomputed from the live x and y on each read; with the node at x 400 and a sign of 1, the
     * target is (455, y + 2).
     */
    val stickTarget: Vector2
        get() = Vector2(
            x + AngleUtils.sign(direction) * stickOffset.data[0],
            y + stickOffset.data[1],
        )

    private fun throwStick() {
        phase = DogPhase.THROW_STICK
    }

    /**
     * Advancing from 1 to 2 switches phase to THROW_STICK, while advancing from 2 to 3 leaves the
     * phase as it was.
     */
    private fun advance(step: Int) {
        stepCount = step
        // every second step, throw the stick
        if (step % 2 != 0) return
        throwStick()
    }

    override fun onStart() {

    }

    override fun onFinish() {

    }

    /**
     * Because the counter is shared, the first fillA and fillB together take it from 0 to 2 in
     * either order, and reaching 2 sets THROW_STICK.
     */
    override fun fillA(s: ActionContext) {
        require(s is ActionScene)
        if (stepCount < 2) {
            s.addCommand(SetDogVisibleTask(false))
            s.addDelay(500)
            advance(stepCount + 1)
            return
        }
        // Integer division: stepCount 19 gives 9 and continues, 20 gives 10 and ends grandpa's
        // side.
        if (stepCount / 2 >= maxSteps) {
            s.addCommand(BarrierCommand())
            s.addCommand(SetDogVisibleTask(false))
            s.actor.finishActivity()
            s.addCommand(EndCommand())
            return
        }
        when (phase) {
            DogPhase.THROW_STICK -> {
                s.addCommand(SetDogVisibleTask(false))
                s.addCommand(BarrierCommand())
                // The ThrowStickAction path also hides the shadow once the throw passes 20 ticks.
                if (stickThrown) {
                    s.addCommand(PlayAnimation("dog/stick_play/throw_stick2"))
                } else {
                    s.addCommand(ThrowStickAction("dog/stick_play/throw_stick"))
                }
                s.addCommand(PlayAnimation(if (RandomSource.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
            }

            DogPhase.BACK_WITH_NOTHING -> {
                s.addCommand(BarrierCommand())
                s.addCommand(SetDogVisibleTask(false))
            }

            DogPhase.CATCH_STICK_IN_AIR -> {
                s.addCommand(BarrierCommand())
                s.addCommand(PlayAnimation("dog/stick_play/throw_stick2"))
                s.addCommand(SetDogVisibleTask(false))
            }

            DogPhase.FAKE_THROW -> {
                s.addCommand(BarrierCommand())
                s.addCommand(ThrowStickAction("dog/stick_play/throw_stick_fake"))
                s.addCallback {
                    stickThrown = false
                }
                s.addCommand(PlayAnimation("dog/stick_play/laugh"))
                s.addCommand(SetDogVisibleTask(false))
            }

            DogPhase.PET_DOG -> {
                s.addCommand(BarrierCommand())
                s.playAnimation("dog/stick_play/pet_the_dog")
                s.addCommand(SetDogVisibleTask(false))
            }

            DogPhase.WREST_STICK -> {
                s.addCommand(BarrierCommand())
                s.playAnimation("dog/stick_play/forced_stick_release")
                s.addCommand(SetDogVisibleTask(false))
            }

            else -> {

            }
        }
        // Reached for every phase, IDLE included, so each fill that doesn't end moves the counter
        // on.
        advance(stepCount + 1)
    }

    /**
     * Same thresholds as fillA: the dog stands for the first two steps, and at stepCount 20 its
     * activity is finished and the script ends.
     */
    override fun fillB(s: ActionContext) {
        require(s is DogBehavior)
        if (stepCount < 2) {
            s.setPose(ActorPose.STAND)
            advance(stepCount + 1)
            return
        }
        if (stepCount/2 >= maxSteps) {
            s.addCommand(BarrierCommand())
            s.dog.finishActivity()
            s.addCommand(EndCommand())
            return
        }
        // Each phase queues one barrier on this side, as the same phase does on grandpa's side in
        // fillA.
        when (phase) {
            DogPhase.THROW_STICK -> {
                s.addCommand(BarrierCommand())
                s.playAnimation("scene/stick_play/default_to_waiting")
                repeat(3) {
                    s.playAnimation("scene/stick_play/waiting")
                }
                s.playAnimation("scene/stick_play/run_for_stick")
                s.playAnimation("scene/stick_play/run_back_with_stick")
                s.addCommand(DropStickAction())
            }
            DogPhase.FAKE_THROW -> {
                s.addCommand(BarrierCommand())
                s.playAnimation("scene/stick_play/default_to_waiting")
                repeat(3) {
                    s.playAnimation("scene/stick_play/waiting")
                }
                s.playAnimation("scene/stick_play/run_for_nothing")
                s.playAnimation("scene/stick_play/angry_for_nothing")
            }
            DogPhase.BACK_WITH_NOTHING -> {
                s.addCommand(BarrierCommand())
                // Walks backOffsetX out from the lane node, then goes exactly to petOffsetX and
                // stops; with node x 400 and a sign of 1, that is 917, then 520.
                s.addCommand(WalkToCommand(x + AngleUtils.sign(direction) * backOffsetX, y))
                s.addCommand(StartMoveCommand())
                val go = GoAction(Vector2(x + AngleUtils.sign(direction) * petOffsetX, y))
                go.setExact(true)
                go.setStop(true)
                s.addCommand(go)
                s.addCommand(PauseCommand(0))
            }
            DogPhase.CATCH_STICK_IN_AIR -> {
                s.addCommand(BarrierCommand())
                repeat(2) {
                    s.playAnimation("scene/stick_play/angry_for_nothing_idle")
                }
                s.playAnimation("scene/stick_play/jump_bite_stick")
                s.playAnimation("scene/stick_play/jump_bite_stick_back")
                s.addCommand(DropStickAction())
            }
            DogPhase.PET_DOG -> {
                s.addCommand(BarrierCommand())
                // Same point DogStandActor is placed at, petOffsetX beside the lane node.
                s.addCommand(WalkToCommand(x + AngleUtils.sign(direction) * petOffsetX, y))
                s.playAnimation("scene/pet_the_dog/pet_1")
            }
            DogPhase.WREST_STICK -> {
                s.addCommand(BarrierCommand())
                s.addCommand(WalkToCommand(x + AngleUtils.sign(direction) * petOffsetX, y))
                s.playAnimation("scene/stick_play/forced_stick_release")
            }

            else -> {

            }
        }
        advance(stepCount + 1)
    }

    /**
     * Drop animation whose callback shows the shadow only once the clip's track 0 time passes 20
     * ticks.
     */
    inner class DropStickAction : PlayAnimation("scene/stick_play/drop_stick") {
        init {
            setCallback {
                updateShadowVisibleAfterDrop(this@DropStickAction, this@DogStickPlayScene)
            }
        }

        /**
         * Converts track time to ticks with truncation: 0.5 s gives 15 and keeps the shadow
         * hidden, 0.69 s gives 20 and still hides it, 0.8 s gives 24 and shows it.
         */
        private fun updateShadowVisibleAfterDrop(action: DropStickAction, scene: DogStickPlayScene) {
            // Throws IllegalStateException when the action's actor has nothing on track 0.
            val dogEntry = action.s.actor.tracks[0] ?: error("Required value was null.")
            // track time in 1/30 s ticks
            val dogTime = (dogEntry.trackTime * 30f).toInt()
            // after 20 ticks, show the shadow
            scene.shadow.setVisible(dogTime > 20)
        }
    }

    private inner class ThrowStickAction(animName: String) : PlayAnimation(animName) {
        init {
            setCallback {
                updateShadowVisibleAfterThrow(this@ThrowStickAction, this@DogStickPlayScene)
            }
        }

        /**
         * The inverse of the drop check: 0.6 s gives 18 ticks and keeps the shadow visible, 0.7 s
         * gives 21 and hides it.
         */
        private fun updateShadowVisibleAfterThrow(action: ThrowStickAction, scene: DogStickPlayScene) {
            val dogEntry = action.s.actor.tracks[0] ?: error("Required value was null.")
            // track time in 1/30 s ticks
            val dogTime = (dogEntry.trackTime * 30f).toInt()
            // on timer value of 20, hide the shadow
            scene.shadow.setVisible(dogTime < 20)
        }
    }


    /**
     * Read live, so changing laneIndex shifts every offset computed from it.
     */
    val x: Float
        get() = villageScene.navigation.node(laneIndex).position.data[0]

    val y: Float
        get() = villageScene.seasonController[spotType].z


    companion object {
        val petOffsetX = 120f
        private val backOffsetX = 517f
        private val stickOffset = Vector2(55f, 2f)
    }

    /**
     * Target that puts grandpa on the lane node with side set to direction and hands him a
     * GrandpaGoAction.
     */
    inner class GrandpaPlayActor : ActorTarget() {
        init {
            nodeId = laneIndex
            // Lifts z from the node's y to the level's z plus one; e.g. a level z of 300 and a
            // node y of 280 give 21.
            zOffset = villageScene.seasonController[spotType].z - villageScene.navigation.node(laneIndex).position.data[1] + 1
            side = direction
            isFixedPosition = true
        }

        /**
         * The cast throws ClassCastException if the actor isn't a GrandpaActor.
         */
        override fun createTask(spineActor: SpineActor): GrandpaGoAction {
            return GrandpaGoAction(spineActor as GrandpaActor)
        }

        inner class GrandpaGoAction(grandpa: GrandpaActor) : ActionScene("go", grandpa) {
            val villageDog: DogActor
                get() = landscape.dog as DogActor

            private fun onGoArrived(action: GrandpaGoAction, routine: DogStickPlayScene) {
                action.startRoutine(routine)
            }

            override fun doStart() {
                actor.enterActivity()
            }

            override fun canPlayAnim(baseAnim: String): Boolean {
                return super.canPlayAnim(baseAnim)
            }

            /**
             * Grandpa stays only while both actors have play_dog_grandpa active; otherwise he
             * walks to a fixed GoHouseTarget and his script ends.
             */
            override fun onIdle() {
                if (actor.isActivityActive("play_dog_grandpa") && villageDog.isActivityActive("play_dog_grandpa")) {
                    // DogStandAction.doStart sets the dog's activity to this name, and in that
                    // case grandpa only scratches his head.
                    if (villageDog.activity == "play_dog_grandpa") {
                        playAnimation("mini_scene/scratch_head")
                        return
                    }
                    val dogScript = villageDog.currentScript()

                    // With a current dog script, grandpa runs a wrapper of it and cancels the
                    // dog's own; without one, a callback starts this routine.
                    if (dogScript != null) {
                        runScript(ScriptBase.Wrapper(dogScript))
                        dogScript.cancel()
                        return
                    } else {
                        val routine = this@DogStickPlayScene
                        addCallback { onGoArrived(this, routine) }
                        return
                    }
                }
                val person = getGrandpa()
                val target = GoHouseTarget()
                target.isFixedPosition = true
                runScript(MoveToTarget(person, target))
                addCommand(EndCommand())
            }
        }
    }

    /**
     * Places the dog petOffsetX beside the lane node on the spotType level, with side set to the
     * opposite of the side grandpa's target uses.
     */
    inner class DogStandActor : TargetScriptAnimal(spotType) {
        init {
            x = villageScene.navigation.node(laneIndex).position.data[0] + AngleUtils.sign(direction) * petOffsetX
            z = villageScene.seasonController[level].z
            side = AngleUtils.opposite(direction)
            isFixedPosition = true
            isEnabled = true
        }

        override fun createTask(spineActor: SpineActor): DogBehavior {
            return DogStandAction()
        }

        private inner class DogStandAction : DogBehavior(this@DogStickPlayScene.dog) {
            override fun doStart() {
                actor.activity = "play_dog_grandpa"
                if (grandpa.activity == "play_dog_grandpa") {
                    setPose(ActorPose.STAND)
                }
            }

            override fun getTransitionDuration(cur: String, next: String): Float {
                return 0f
            }

            /**
             * Ends the dog's task once grandpa's play_dog_grandpa activity is no longer active.
             */
            override fun onIdle() {
                if (!grandpa.isActivityActive("play_dog_grandpa")) {
                    finish()
                }
            }
        }
    }
}
