/*
 * Drives the dog's dig routine. onIdle checks the state each time the dog is idle: a hidden dog
 * gets a new dig plan, which may be a saved level spec, a chest, a bone or a plain walk-in level,
 * and a visible dog digs, walks in or leaves. onStart sets up the listeners that onStop removes,
 * and it either starts a fetch or places the dog for a cutscene. resolveActivity lets the
 * fetch-stick and sausage scenes on the road take over the dog while it is not active. When the
 * actor leaves the view, the script is disposed and the dog waits hidden for its next tick.
 */
package dog

import activity.ActivityHub
import animal.GoTargetActivity
import app.actor.action.PlayAnimation
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.scene.base.AnimalTarget
import app.scene.base.ScriptResult
import app.spine.SpineActor
import animal.Animal.LevelSpec
import app.scene.base.Target
import landscape.LandscapeInfoHelper.LevelId
import math.AngleUtils
import random.RandomSource
import util.RandomUtils
import util.Range
import app.script.ScriptBase
import rs.core.log
import rs.lib.mp.gl.actor.ActorEvent
import village.DogStickPlayScene
import village.InteractionDogEatsSausage
import kotlin.math.abs

class DogBoneScript(actor: SpineActor): DogBehavior(actor), ActivityHub.Listener<ActivityHub.Event> {

    /**
     * Walks the dog in from off screen to a spot 40 units short of the bone, on the side it comes
     * from, then plays one find. For example, with the bone at x 200 and a direction sign of +1,
     * the target is 160.
     */
    private inner class BoneDigScript(dog: DogActor, private val boneLocation: DogActor.BoneData): DogBehavior(dog) {
        private var startDirection: Int = 0
        private var withChest = false

        fun setWithChest(v: Boolean) {
            withChest = v
        }

        fun setStartDirection(d: Int) {
            startDirection = d
        }

        override fun onStart() {

            dog.levelId = boneLocation.level

            // A start direction of 0 means none was set, so a coin flip picks 1 or 2.
            dog.direction = if (startDirection != 0) startDirection else if (RandomSource.instance.nextBoolean()) 1 else 2

            dog.worldZ = dog.currentLevel.z
            // The dog starts just outside the viewport, on the side that matches its direction, so
            // it walks into view.
            dog.worldX = dog.getOffViewportWorldX(AngleUtils.toDirection(dog.direction))

            val targetLen = 40

            val t = Target(boneLocation.x - targetLen * AngleUtils.sign(dog.direction), dog.levelId)
            // Fixed, so the target does not move while the dog walks to it.
            t.isFixedPosition = true
            runCommand(GoTargetActivity(dog, t))

            if (withChest) {
                this.playAnimation("scene/digs/chest")
            } else if (RandomSource.instance.nextFloat() < 0.1f) {
                if (RandomSource.instance.nextFloat() < 0.5f) {
                    addCommand(DinoSkullAction())
                } else {
                    playAnimation("scene/digs/makedonian_helm")
                }
            } else {
                runCommand(BoneStartScript(dog))
            }

            finish()
        }
    }

    /**
     * Undoes the listener and exit handler added in onStart, and clears any pending level spec so
     * a later start does not restore it.
     */
    override fun onStop() {
        owner.unListen("beware_road", this)
        spineActor.onExit.remove(this::onActorExited)

        dog.levelSpec = null
        dog.active = false
    }

    override fun onEvent(event: ActivityHub.Event) {
        if (isLogging || actor.isDebugLogging) log("===" + actor.name + ".onEvent(" + event.name + ")")
        when (event.name) {
            "dog_fetch_start" -> {
                runCommand(DogFetchBehavior(dog))
            }
            "beware_road" -> checkWalkOffEdge()
        }
    }

    /**
     * Runs when the actor leaves the view and ends this script.
     */
    fun onActorExited(e: ActorEvent) {
        this.dispose()
        // out of the view the dog's day starts over: hidden, on its next play tick
        dog.isVisible = false
        dog.scheduleDelayedTick()
    }

    /**
     * The first branch that applies wins. A pending level spec comes first. Then a 1% draw picks
     * the chest. Then a separate 10% draw, about 9.9% overall, picks the bone, or places the dog
     * off screen when it has none. Otherwise a level is chosen and a delayed tick is scheduled.
     */
    fun chooseNextDigAction() {

        val levelSpec = dog.levelSpec

        if (levelSpec != null) {
            // The spec is cleared after it is used, so it is applied only once.
            this.restoreFromState(levelSpec)
            dog.levelSpec = null
            return
        }

        val rs = RandomSource.instance

        if (rs.nextFloat() < .01f) {
            // rare chest find
            val dogBoneScript = BoneDigScript(dog, dog.BoneData(x = -470f, levelId = LevelId.TREE))
            dogBoneScript.setWithChest(true)
            dogBoneScript.setStartDirection(1)
            runCommand(dogBoneScript)
            return
        }

        if (rs.nextFloat() < .1f) {
            // found a bone scenario
            val boneLocation = dog.getBone()
            if (boneLocation != null) {
                runCommand(BoneDigScript(dog, boneLocation))
            } else {
                placeOffscreen()
            }
            return
        }

        val levelId: LevelId
        // Any of the three bench tasks sends the dog to the bench, where bench interactions can
        // take it over.
        if (taskQueue.has("music_play") || taskQueue.has("grandpa_bench") || taskQueue.has("grandma_bench")) {
            levelId = LevelId.BENCH
        } else {
            val level = RandomUtils.pick(landscape.locationInfos)
            levelId = level.levelId
        }

        dogActor.levelId = levelId
        direction = if (RandomSource.nextBoolean()) 1 else 2

        actor.scheduleDelayedTick()
    }

    /**
     * Walks the dog to a random point in the walk bounds, narrowed on its walking side, then runs
     * the arrive script.
     */
    private fun queueEnterActions() {
        val x = clampWorldX()
        val y = dog.levelId

        runCommand(GoTargetActivity(dog, Target(x, y)))
        runCommand(DogArriveScript(dog))

    }

    /**
     * Marks the dog active and puts it just off screen on the road, facing a random side.
     */
    private fun placeOffscreen() {

        dog.active = true

        val direction = if (RandomSource.instance.nextBoolean()) 1 else 2

        dog.direction = AngleUtils.toDirection(direction)
        dog.levelId = LevelId.ROAD

        dog.worldZ = dog.currentLevel.z
        dog.worldX = dog.getOffViewportWorldX(direction)
    }

    /**
     * Reads back a LevelSpec stored by moveToOtherDigSpot: direction, level and off-viewport
     * position come from the spec, then its delay is queued.
     */
    private fun restoreFromState(spec: LevelSpec) {

        dog.direction = AngleUtils.toDirection(spec.number)
        dog.levelId = spec.levelId

        dog.worldZ = dog.currentLevel.z
        dog.worldX = dog.getOffViewportWorldX(spec.number)
        dog.isVisible = true

        addDelay(spec.delayMs)
    }

    /**
     * The callback runs after the dog has walked off, and it plans the next dig spot.
     */
    private fun moveOutOfView() {
        val action = GoTargetActivity(dog, AnimalTarget(dog))
        runCommand(action) { moveToOtherDigSpot(it) }
    }

    /**
     * The shared list is copied before the current level is removed, so digSpots keeps all three
     * entries. The spec stored here is used when onIdle next finds the dog hidden.
     */
    private fun moveToOtherDigSpot(it: ScriptBase) {
        val spots = digSpots.toMutableList()
        spots.remove(dog.levelId)
        val pickRandom = RandomUtils.pick(spots)
        dog.levelSpec = LevelSpec(pickRandom, dog.direction)
        dog.isVisible = false
    }

    /**
     * Sets up one find directly by name. "chest" uses the tree spot, while other names place the
     * dog on the road, 40 units short of the middle of the walk bounds. Unknown names fall back to
     * the bone start.
     */
    fun playDemoBone(demoBone: String) {
        if (demoBone == "chest") {
            dog.direction = 1

            dog.levelId = LevelId.TREE

            dog.worldZ = dog.currentLevel.z

            dog.worldX = -470f - AngleUtils.sign(dog.direction) * 40f

            this.playAnimation("scene/digs/chest")
            return
        }

        dog.levelId = LevelId.ROAD
        val direction = if (RandomSource.instance.nextBoolean()) 1 else 2

        dog.direction = direction

        val walkBounds = this.getWalkBounds()
        val clampX = walkBounds.center()

        dog.worldX = clampX - AngleUtils.sign(dog.direction) * 40f

        if (demoBone == "dinoSkull") {
            addCommand(DinoSkullAction())
        } else if (demoBone == "helmet") {
            this.playAnimation("scene/digs/makedonian_helm")
        } else {
            runCommand(BoneStartScript(dog))
        }
    }

    /**
     * Narrows the walk bounds at x, 40 units ahead of the dog. With bounds 0..500 and x 140,
     * direction 2 gives 140..500 and any other direction gives 0..140. When x lies outside the
     * bounds, the full range is used.
     */
    private fun clampWorldX(): Float {
        val walkBounds = this.getWalkBounds()
        val x = dog.worldX + AngleUtils.sign(this.direction) * 40f

        if (direction == 2) // right side
        {
            if (x - walkBounds.min > 0 && walkBounds.max - x > 0) walkBounds.min = x
        } else if (walkBounds.max - x > 0 && x - walkBounds.min > 0) walkBounds.max = x

        return RandomUtils.randomIn(walkBounds)
    }

    /**
     * The walk bounds are the two off-viewport positions, for directions 1 and 2, each moved 50
     * units inward.
     */
    private fun getWalkBounds(): Range {
        val left = dog.getOffViewportWorldX(1)
        val right = dog.getOffViewportWorldX(2)

        return Range(left + 50, right - 50)
    }

    /**
     * An active dog rejects every activity. Both road activities cancel the current action
     * context, if there is one, and run a scene script whose callback clears the activity
     * afterward. Any other request passes.
     */
    override fun resolveActivity(activityId: String): ScriptResult {
        if (dog.active) return ScriptResult.REJECT

        val context = currentChild as? ActionContext

        if (activityId == "play_dog_grandpa" && dog.levelId == LevelId.ROAD) {
            val current = landscape.interactions.current
            // This cast assumes that the current road interaction is the stick-play scene.
            val dogStickScene = current as DogStickPlayScene
            context?.cancel()
            dog.pendingActivity = activityId
            runCommand(GoTargetActivity(dogActor, dogStickScene.DogStandActor())) { completeFetch(it) }
            return ScriptResult.ACCEPT
        }

        if (activityId == "dog_eats_sausage" && dog.levelId == LevelId.ROAD) {
            context?.cancel()
            val villageInteraction = landscape.interactions.current as InteractionDogEatsSausage
            dog.activity = activityId
            runCommand(villageInteraction.EatScript()) { completeEat(it) }
            return ScriptResult.ACCEPT
        }

        return ScriptResult.PASS
    }

    private fun completeFetch(it: ScriptBase) {
        dog.clearActivity()
    }

    private fun completeEat(it: ScriptBase) {
        dog.clearActivity()
    }

    /**
     * Registers for "beware_road" events and for actor exit; onStop undoes both.
     */
    override fun onStart() {
        check(abs(actor.scale - 0.09374999f) < 1e-6f)

        taskQueue.register("beware_road", this)
        spineActor.onExit.add(this::onActorExited)

        if (taskQueue.has("dog_fetch")) {
            dogActor.levelId = LevelId.ROAD
            actor.worldZ = level.z

            // The dog is placed at navigation node 1, moved half its screen width back from the
            // walking direction.
            val x = landscape.navigation.node(1).position.x - AngleUtils.sign(direction) * actor.screenWidth / 2

            actor.screenX = x
            this.setLevelState(2)

            // checkNotNull throws IllegalStateException if the queue gives no task.
            val task = checkNotNull(owner.takeTask("dog_fetch"))
            val behavior = DogFetchBehavior(dog)
            behavior.activity = task.owner as app.scene.grandpadog.GrandpaDogPlayScene?
            runCommand(behavior)
        } else {
            actor.clearAnimationTracks()

            val t = this.cutscene
            if (t != null) {
                dogActor.levelId = t.level
                // The first element is the XZ position and the second is the direction.
                val point = t.resolveWithZ(this)

                actor.setWorldPositionXZ(point.first)
                actor.direction = point.second

                if (t is ActorTarget) {
                    val task = t.createTaskFor(dogActor)
                    runCommand(task)
                }
            }
        }
    }

    /**
     * Set through setCutscene before start. onStart places the dog from it, and onIdle sends the
     * dog to it while it is an available ActorTarget.
     */
    private var cutscene: Target? = null
    private val owner get() = taskQueue
    private val spineActor get() = actor

    fun setCutscene(t: Target?) {
        this.cutscene = t
    }

    override fun onIdle() {
        if (!dog.isVisible) {
            chooseNextDigAction()
            return
        }

        // An active dog holds a bone (dug up, or brought in from the road): it buries it in front of it.
        if (dog.active) {
            runCommand(BoneDigDog(dog))
            return
        }

        // Leaving or entering depends on which side of the off-viewport point for the current
        // direction the dog is on.
        if (dog.onDiagonal) {
            val trailEnd = dog.getOffViewportWorldX(dog.direction)
            // past the range start in the walking direction: leave the view
            if (AngleUtils.sign(dog.direction) * (dog.worldX - trailEnd) > 0) {
                moveOutOfView()
            } else {
                this.queueEnterActions()
            }
            return
        }

        val cutsceneTarget = this.cutscene as? ActorTarget
        if (cutsceneTarget != null && cutsceneTarget.isAvailable()) {
            runCommand(GoTargetActivity(dogActor, cutsceneTarget))
            return
        }
        exitScreen()
    }

    /**
     * Plays the dino skull clip, and its animation event "snd" plays a dog sound at volume 4.
     * Other event names do nothing.
     */
    inner class DinoSkullAction: PlayAnimation("scene/digs/dino_scull") {

        init {
            this.setListener { playSoundEvent(it) }
        }

        private fun playSoundEvent(name: String) {
            when (name) {
                "snd" -> this@DogBoneScript.soundPlayer.loadSound("core/dog-05", volume = 4f)
            }
        }
    }

    companion object {
        /**
         * The three levels the dog moves between after walking out of view.
         */
        private val digSpots = mutableListOf(
            LevelId.ROAD,
            LevelId.TREE,
            LevelId.BACKYARD
        )
    }
}
