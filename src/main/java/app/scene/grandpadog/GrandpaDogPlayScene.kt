/*
 * Runs a grandpa actor's fetch game with the dog. It spawns a stick prop and a sausage prop, and
 * on each idle tick it queues one round: throw into the mouth, throw over, hand out a sausage,
 * walk back, or pet and end. It also posts named tasks to the shared task queue so the dog's fetch
 * script can react. The round count is drawn from 3..5 at construction, each throw or sausage
 * round lowers it, and at zero or below the pet-and-end sequence runs. The throw commands share
 * throwProgress and stickInAir, which the stick animation event sets and each execute resets.
 * onStart must run before any command updates, because the props are created there and updates
 * throw if they are null.
 */
package app.scene.grandpadog

import app.actor.action.Command
import app.actor.action.DogAnimateTask
import app.actor.action.DogIdleTask
import app.actor.action.DogSniffTask
import app.actor.action.EndCommand
import app.actor.action.SetDogVisibleTask
import animal.AnimalBehavior
import app.scene.base.ActorScript
import color.colorTransform
import dog.DogActor
import dog.DogFetchBehavior
import landscape.LandscapeInfoHelper
import math.MathUtil
import math.Vector2
import app.task.TaskQueue
import kotlin.random.nextInt
import app.spine.AnimationOptions
import app.spine.SpineActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class GrandpaDogPlayScene(actor: SpineActor) : ActionScene("grandpa_dog_play", actor) {

    companion object {
        /**
         * Passed to nextInt as an inclusive range, so sausageCount starts at 3, 4 or 5.
         */
        private val gridSize = 3..5

        /**
         * Resting spot of the stick relative to the grandpa, used by updateStickFollow.
         */
        private val startOffset = Vector2(-45f, 0f)
        val throwEndOffset = Vector2(45f, 5f)
        /**
         * Start point of both stick flights, relative to the grandpa.
         */
        val sausageStartOffset = Vector2(-95f, -83f)
        /**
         * Subtracted from the dog's position to get the end point of a throw into the mouth.
         */
        val petOffset = Vector2(-36f, 70f)
        val dogStartOffset = Vector2(-45f, -0f)
        /**
         * Read as a rotation range in degrees for the mouth throw, from -37 to -397, a full turn;
         * at progress 0.5 the stick is at -217 degrees.
         */
        val sausageOffset = Vector2(-37f, -397f)
        /**
         * Read as the stick's start and end scale during a flight; both are 0.75, so the scale
         * does not change.
         */
        val dogScale = Vector2(0.75f, 0.75f)
        /**
         * Added to the sosiska bone position to place the separate sausage prop.
         */
        val pivotOffset = Vector2(-9f, 5f)
        /**
         * Rotation range in degrees for the throw over, from 143 to -540.
         */
        val throwOffset = Vector2(143f, -540f)
    }

    /**
     * Fraction of the current flight from 0 to 1. ThrowOverAction inherits execute, so every throw
     * resets it.
     */
    private var throwProgress = 0f
    /**
     * Set by the throw animation's stick event. Cleared on landing or when the fetch script
     * signals it is done.
     */
    private var stickInAir = false
    /**
     * Read by onIdle and the throw commands; no code in this class sets it.
     */
    var finished = false
    var stickView: SpineActor? = null
        private set
    var sausageView: SpineActor? = null
        private set
    /**
     * Mirrors the last value written by setSausageVisible.
     */
    private var sausageVisible = true
    private var sausageCount = 0

    init {
        sausageCount = random().nextInt(gridSize)
    }

    /**
     * True only when a fetch script exists, the level is ROAD and the dog's alpha is at least 0.9.
     */
    private val isStickOnRoad: Boolean
        get() {
            val s = getCurrentPlayScript()
            return s != null && s.currentLevelId == LandscapeInfoHelper.LevelId.ROAD && getDog().content.alpha >= 0.9f
        }

    private fun taskQueue() = taskQueue

    /**
     * The cast throws ClassCastException if the landscape dog is not a DogActor.
     */
    private fun getDog(): DogActor = landscape.dog as DogActor

    /**
     * Both safe casts give null if the dog's script is not an ActionContext or its current child
     * is not a DogFetchBehavior.
     */
    private fun getCurrentPlayScript(): DogFetchBehavior? =
        (getDog().getScript() as? app.scene.base.ActionContext)?.currentChild as? DogFetchBehavior

    /**
     * Posts dog_fetch_finish even if EndGameAction already posted it, then releases both props.
     */
    override fun dispose() {
        taskQueue().remove("dog_fetch")
        taskQueue().add(TaskQueue.Task("dog_fetch_finish", this))
        stickView?.dispose()
        sausageView?.dispose()
    }

    /**
     * Ends the scene when a fetch script exists, flag 2 is clear and the stick is not on the road.
     * Otherwise it steps once for flag 1, or halts and queues idle, animate and turn. In both of
     * those cases the behavior then targets the dog.
     */
    override fun chooseAction() {
        val s = getCurrentPlayScript()
        if (s != null && !hasFlag(2) && !isStickOnRoad) {
            finish()
        } else {
            if (hasFlag(1)) {
                step(1, 30f)
                clearFlag(1)
            } else {
                halt()
                // The idle task is queued only when the dog is active and the behavior is not
                // busy.
                if (getDog().active && !behavior().isBusy()) {
                    addCommand(DogIdleTask())
                }
                addCommand(DogAnimateTask(1, Vector2(0f, 30f), true))
                addCommand(ActorScript.RunTurn(1))
            }
            behavior().setTarget(AnimalBehavior.TargetType.TARGET, getDog())
        }
    }

    override fun onIdle() {
        val s = getCurrentPlayScript()
        // With no fetch script yet, it polls again after 100 ms.
        if (s == null) {
            addDelay(100)
            return
        }
        if (finished) {
            if (getDog().lying) addCommand(PetHeadAction())
            addCommand(EndGameAction())
            addCommand(DogAnimateTask(2))
            addCommand(DogIdleTask())
            addCommand(this@GrandpaDogPlayScene.createReturnTask())
            addCommand(DogSniffTask())
            addCommand(EndCommand()); return
        }
        // Nothing is chosen until the fetch script reports jumpDone.
        if (!s.jumpDone) {
            addDelay(100)
            return
        }
        // Example: grandpa at x=100 and the fetch actor at x=350 gives 250, over 200, so it picks
        // a mouth throw or a sausage with equal odds.
        if (abs(actor.worldX - s.actor.worldX) > 200) {
            when (random().nextInt(2)) {
                0 -> {
                    addCommand(ThrowInMouthAction())
                    addCommand(SetDogVisibleTask(false))
                    taskQueue().add(TaskQueue.Task("dog_fetch_jump", this))
                }
                1 -> {
                    addCommand(SausageAction())
                    addCommand(SetDogVisibleTask(false))
                    taskQueue().add(TaskQueue.Task("dog_fetch_sausage", this))
                }
            }
        } else if (sausageCount > 0) {
            when (random().nextInt(2)) {
                0 -> {
                    taskQueue().add(TaskQueue.Task("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // nextInt with two bounds excludes the upper one, so the offset lies in
                    // -120..119.
                    val throwOver = random().nextInt(-120, 120)
                    addCommand(ThrowOverAction(throwOver.toFloat()))
                    addCommand(SetDogVisibleTask(false))
                    taskQueue().add(TaskQueue.Task("dog_fetch_throwover_start", this, throwOver))
                }
            }
        } else {
            taskQueue().add(TaskQueue.Task("dog_fetch_pet", this))
            addCommand(PetHeadAction())
            addCommand(EndGameAction())
            addCommand(DogAnimateTask(2))
            addCommand(DogIdleTask())
            addCommand(this@GrandpaDogPlayScene.createReturnTask())
            addCommand(DogSniffTask())
            addCommand(EndCommand())
        }
        // Reached by every branch except the early returns above.
        addDelay(100)
    }

    override fun onStart() {
        super.onStart()
        // dog_fetch is marked duplicatable; dispose removes it by name.
        taskQueue.add(TaskQueue.Task("dog_fetch", this, 1, duplicatable = true))
        taskQueue.add(TaskQueue.Task("dog_fetch_start", this, 1))
        if (getCurrentPlayScript() == null || !isStickOnRoad) {
            getDog().playIdle()
        }
        // Both props use the same scale argument, zero default mix and a looping animation track.
        stickView = landscape.factory.createActor("grandpa", "stick", "grandpa", "animation", 0.78124994f) { it.spineObject.defaultMix = 0f; it.spineObject.setAnimation(0, "animation", true) }
        sausageView = landscape.factory.createActor("grandpa", "sosiska", "grandpa", "animation", 0.78124994f) { it.spineObject.defaultMix = 0f; it.spineObject.setAnimation(0, "animation", true) }
    }

    // Eases the stick back towards the dog; hides it once the throw animation is past frame 20.
    private fun updateStickFollow(f: Float) {
        // Throws if called before onStart has created the stick.
        val stick = stickView ?: throw IllegalStateException("Required value was null.")
        val track = actor.tracks[0] ?: throw IllegalStateException("Required value was null.")
        val trackTime = track.trackTime
        if (MathUtil.normalize(trackTime, 0f, 20 / 30f) > 1f) {
            stick.setVisible(false)
        } else {
            val stickPosition = stick.worldPositionXY
            val target = actor.worldPositionXY.plus(startOffset)
            // Frame-rate independent decay: with f = 1/60 the factor is about 0.936, so the stick
            // closes about 6.4% of its gap each frame.
            val factor = exp(-f * 4f)
            target.plus(stickPosition.minus(target).times(factor)).let { stick.worldX = it.x; stick.worldY = it.y }
        }
    }

    /**
     * Does nothing until the grandpa's track 0 is missing or complete. The first call then swaps
     * the sausage slot for the prop. Later calls ease the prop's scale and y. It returns true once
     * the scale is within 0.01 of 0.70312494.
     */
    private fun updateSausageMove(f: Float): Boolean {
        val track = actor.tracks[0]
        val sausage = sausageView ?: throw IllegalStateException("Required value was null.")
        if (track == null || track.isComplete) {
            val sausagePos = actor.getWorldBonePosition("sosiska")
            if (sausage.isVisible()) {
                // If the scale starts at 0.78124994 the gap is about 0.078, and dropping it below
                // 0.01 takes about 2.05 s of accumulated f.
                sausage.scale = (sausage.scale - 0.70312494f) * exp(-f) + 0.70312494f
                // Target height is the bone y plus 5 plus 6, so 11 above the bone.
                val targetY = sausagePos.data[1] + pivotOffset.data[1] + 6f
                sausage.worldY = targetY + (sausage.worldY - targetY) * exp(-f)
                if (abs(sausage.scale - 0.70312494f) < 1e-2f) {
                    return true
                }
            } else {
                // Hides the slot on the grandpa's own skeleton before showing the prop at the
                // bone, so only one sausage is drawn.
                setSausageVisible(false)
                sausage.setVisible(true)
                sausagePos.plus(pivotOffset).let { sausage.worldX = it.x; sausage.worldY = it.y }
                sausage.setWorldZ(actor.worldZ)
            }
        }
        return false
    }

    private fun setSausageVisible(visible: Boolean) {
        sausageVisible = visible
        // Passes 1 or 0 to colorTransform for the grandpa's sosiska slot.
        spineObject.setSlotColorTransform("sosiska", colorTransform(if (visible) 1f else 0f))
    }

    inner class PetHeadAction : Command() {
        private val name = "petHead"

        override fun describe(): String = name

        override fun update(f: Float) {
            simpleStateUpdateWaitTrack(0, f)
        }

        override fun execute() {
            // Plays the pet animation once on track 0 and lets update wait on that track.
            behavior().setTarget(AnimalBehavior.TargetType.RANDOM)
            animator.playAnimation(0, AnimationOptions("dog/stick_play/pet_the_dog", false, false, false, 1f))
        }
    }

    /**
     * Open so that ThrowOverAction reuses execute, the event listener and the round count.
     */
    open inner class ThrowInMouthAction : Command() {
        private val name = "throwInMouth"

        override fun describe(): String = name

        override fun update(f: Float) {
            if (this@GrandpaDogPlayScene.finished) {
                finish()
                return
            }
            if (stickInAir) {
                val s = getCurrentPlayScript() ?: throw IllegalStateException("Required value was null.")
                val track = s.actor.tracks[0] ?: throw IllegalStateException("Required value was null.")
                val trackTime = track.trackTime
                // Seconds left until frame 30 of the other actor's track, scaled by its timeScale;
                // zero or negative once trackTime has passed 1 s, and the stick then lands.
                val remainingSeconds = (30 / 30f - trackTime) / track.timeScale

                val start = Vector2(this@GrandpaDogPlayScene.actor.worldX, this@GrandpaDogPlayScene.actor.worldY).plus(sausageStartOffset)
                val end = Vector2(s.actor.worldX, s.actor.worldY).minus(petOffset)

                // Covers the same share of the remaining distance as f is of the remaining time,
                // so the stick arrives when the fetch track reaches 1 s. Example: progress 0.4,
                // 0.3 s left and f = 0.05 add 0.1, giving 0.5. If no more than f is left, it jumps
                // to 1.
                throwProgress += (1f - throwProgress) * if (remainingSeconds > f) f / remainingSeconds else 1f
                val position = start.plus(end.minus(start).times(throwProgress))

                val stick = stickView ?: throw IllegalStateException("Required value was null.")
                stick.setWorldX(position.data[0])
                stick.setWorldY(position.data[1])
                stick.setWorldZ(this@GrandpaDogPlayScene.actor.worldZ)
                val scale = dogScale
                stick.setScale(scale.data[0] + (scale.data[1] - scale.data[0]) * throwProgress)
                // 0.017453292 converts degrees to radians.
                stick.setRotation((sausageOffset.data[0] + (sausageOffset.data[1] - sausageOffset.data[0]) * throwProgress) * 0.017453292f)

                // Clearing stickInAir here means dog_fetch_catch is posted only once per flight.
                if (throwProgress >= 1f) {
                    stickInAir = false
                    stick.setVisible(false)
                    taskQueue().add(TaskQueue.Task("dog_fetch_catch", this@GrandpaDogPlayScene))
                }
            } else {
                // While the stick has not yet flown, it keeps following the grandpa until the
                // fetch script's current command has finished. After a flight the command finishes
                // as soon as the stick is down.
                if (!(throwProgress > 1e-6f)) {
                    val s = getCurrentPlayScript()
                    if (s == null) {
                        updateStickFollow(f)
                        return
                    }
                    val action = s.commandQueue.current()
                    if (action == null || !action.isFinished) {
                        updateStickFollow(f)
                        return
                    }
                }
                finish()
            }
        }

        override fun execute() {
            if (this@GrandpaDogPlayScene.finished) {
                finish()
                return
            }
            // May bring the count to zero, which makes the next onIdle choose the pet-and-end
            // branch.
            sausageCount--
            throwProgress = 0f
            stickInAir = false
            val entry = animator.play(0, "dog/stick_play/throw_stick", false, true)
            entry?.setListener { _, type, _, name -> onStickEvent(type, name) }
            val s = getCurrentPlayScript() ?: throw IllegalStateException("Required value was null.")
            // Clears earlier listeners so a repeated throw does not run onStickDone more than
            // once.
            // the fetch script's own end listeners stay; onStickDone may run more than once
            s.onFinishSignal.addOnce { onStickDone() }
        }

        private fun onStickEvent(type: Int, name: String) {
            // Only type 5 with the name stick starts the flight; every other callback is ignored.
            if (type == 5 && name == "stick") {
                stickInAir = true
                stickView?.setVisible(true)
            }
        }

        private fun onStickDone() {
            stickInAir = false
            stickView?.setVisible(false)
        }
    }

    /**
     * Flies the stick in a straight line for 1 s to the ground point (offset + 40) left of the
     * grandpa at y = 0. Example: offset 60 with the grandpa at x=500 lands at x=400. No catch task
     * is posted.
     */
    inner class ThrowOverAction(private val offset: Float) : ThrowInMouthAction() {
        private val name = "throwOver"

        override fun describe(): String = name

        override fun update(f: Float) {
            if (this@GrandpaDogPlayScene.finished) {
                finish()
                return
            }
            if (stickInAir) {
                val start = Vector2(this@GrandpaDogPlayScene.actor.worldX, this@GrandpaDogPlayScene.actor.worldY).plus(sausageStartOffset)
                val end = Vector2(this@GrandpaDogPlayScene.actor.worldX, 0f)
                    .apply { this.data[0] = this.data[0] - (offset + 40f) }
                    .apply { this.data[1] = 0f }
                val duration = 1f
                var progress = f / duration
                throwProgress += progress
                // Clamps progress to 0..1 so that a large f cannot overshoot the landing point.
                throwProgress = min(max(throwProgress, 0f), 1f)

                val position = start.plus(end.minus(start).times(throwProgress))
                val stick = stickView ?: throw IllegalStateException("Required value was null.")
                stick.setWorldX(position.data[0])
                stick.setWorldY(position.data[1])
                stick.setWorldZ(this@GrandpaDogPlayScene.actor.worldZ)
                val scale = dogScale
                stick.setScale(scale.data[0] + (scale.data[1] - scale.data[0]) * throwProgress)
                val rotation = throwOffset
                stick.setRotation((rotation.data[0] + (rotation.data[1] - rotation.data[0]) * throwProgress) * 0.017453292f)
                if (throwProgress >= 1f) {
                    stickInAir = false
                    finish()
                }
            } else {
                updateStickFollow(f)
            }
        }
    }

    inner class EndGameAction : Command() {
        private val name = "endGame"

        override fun describe(): String = name

        override fun update(f: Float) {
            simpleStateUpdateWaitTrack(0, f)
        }

        /**
         * Finishes right in execute after hiding the stick and posting dog_fetch_finish.
         */
        override fun execute() {
            behavior().setTarget(AnimalBehavior.TargetType.RANDOM)
            stickView?.setVisible(false)
            taskQueue().add(TaskQueue.Task("dog_fetch_finish", this@GrandpaDogPlayScene))
            finish()
        }
    }

    inner class SausageAction : Command() {
        private val name = "sausage"

        override fun describe(): String = name

        override fun update(f: Float) {
            // Finishes once updateSausageMove reports that the sausage has settled.
            moveAndWait(f) { updateSausageMove(f) }
        }

        override fun execute() {
            sausageCount--
            setSausageVisible(true)
            // Zeroes the first three components of motion.velocity in place, so the grandpa stops
            // before the sausage animation plays.
            val colorTransform = this@GrandpaDogPlayScene.motion.velocity
            colorTransform.data[0] = 0f
            colorTransform.data[1] = 0f
            colorTransform.data[2] = 0f
            this@GrandpaDogPlayScene.animator.play(0, "dog/sosiska", false)
        }
    }
}
