/*
 * Grandpa's scripts: a base that holds its first choice until the queue runs dry, plus many
 * scripts that walk out of the house, play fixed clips at a village point and walk back in.
 * ActionContext calls onIdle only on a tick whose queue is empty. So ActionScene's chooseAction
 * runs once, after any start delay and the subclass's queued commands are done, and updateAction
 * runs on each later empty tick. The other classes queue their steps in fillTasks or change shared
 * state when they stop.
 */
package app.scene.grandpadog

import animal.AnimalBehavior
import app.actor.action.DogAnimateTask
import app.actor.action.EndCommand
import app.actor.action.PlayAnimation
import app.scene.base.ActorScript
import app.scene.base.VillageEvent
import app.task.TaskQueue
import task.EventTaskNames
import app.scene.mood.StateTracker
import app.spine.SpineActor
import math.Vector2
import random.RandomSource
import village.VillageRoutine
import kotlin.random.Random

/**
 * Base of grandpa's scripts (his GrandmaScript twin). The first idle tick calls chooseAction(), later ones
 * updateAction(); a start delay waits before anything is queued.
 */
open class ActionScene(id: String, actor: SpineActor) : ActorScript(id, actor as GrandpaActor) {
    /**
     * Milliseconds, read only by onStart. startHooks calls onStart before fillTasks, so the wait
     * runs ahead of every command the subclass queues.
     */
    private var startDelay = 0
    /**
     * Set on the first idle tick, so chooseAction runs once and updateAction runs on every later
     * idle tick.
     */
    private var chosen = false
    private var flags = 0
    /**
     * Set once by startRoutine. Later calls, even with another routine, do nothing.
     */
    private var routine: VillageRoutine? = null
    /** Whom grandpa looks at (null: around). */
    var gazeTarget: SpineActor? = null
        private set

    fun setStartDelay(ms: Int) {
        startDelay = ms
    }

    fun getGrandpa() = actor as GrandpaActor

    fun random(): Random = RandomSource

    /**
     * True when any bit of f is set: flags 2 with f 6 gives true.
     */
    fun hasFlag(f: Int) = flags and f != 0

    fun clearFlag(f: Int) {
        // Clears only f's bits: flags 7 with f 2 becomes 5.
        flags = flags and f.inv()
    }

    /** Walks to village point node, dz in front of it. */
    fun step(node: Int, dz: Float) = addCommand(DogAnimateTask(node, Vector2(0f, dz)))

    fun halt() {
        // Clears only the moving flag, so later ticks skip keepOnLand. Queued commands keep
        // running.
        isMoving = false
    }

    /** The part of the scene that looks around (the scene itself). */
    fun behavior(): ActionScene = this

    /**
     * Busy while any command is queued, the running one included.
     */
    fun isBusy() = !commandQueue.isEmpty()

    fun setTarget(type: AnimalBehavior.TargetType, target: SpineActor? = null) {
        // Any type but TARGET clears the gaze, even if a target is passed.
        gazeTarget = if (type == AnimalBehavior.TargetType.TARGET) target else null
    }

    /** Joins r as grandpa's side (once: a script in a routine stays in it). */
    fun startRoutine(r: VillageRoutine) {
        if (routine != null) return
        routine = r
        r.join(this)
    }

    protected open fun chooseAction() {}

    protected open fun updateAction() {}

    override fun onStart() {
        // No wait is queued for zero or a negative delay.
        if (startDelay > 0) addDelay(startDelay.toLong())
    }

    override fun onIdle() {
        if (chosen) return updateAction()
        chosen = true
        chooseAction()
    }
}

/** Walks out of the house, plays the clips at village point node, walks back in. */
open class NamedAnimationScript(g: SpineActor, private val anims: Array<String>, id: String = "named", private val node: Int = 8) : ActionScene(id, g) {
    constructor(g: SpineActor, anim: String) : this(g, arrayOf(anim))

    /**
     * Queue order: appear at door point 1 with the exit clips, walk to node, play each clip once
     * without looping, walk back to point 1 and go in hidden, then end.
     */
    override fun fillTasks() {
        exitHome()
        addCommand(DogAnimateTask(node))
        anims.forEach { playAnimation(it) }
        addCommand(createReturnTask())
        addCommand(EndCommand())
    }
}

/**
 * i picks the clip: 0 chops wood, 1 shakes the apple tree, 2 digs a hole. Any other value throws
 * ArrayIndexOutOfBoundsException.
 */
class SceneScript(g: SpineActor, i: Int) : NamedAnimationScript(g, arrayOf(arrayOf("woodcutter/choop_wood", "apple/shake_apple_tree", "diging/dig_hole")[i]), "scene")
/**
 * twice plays the stretch clip two times in a row, at point 2.
 */
class HomeScript(g: SpineActor, twice: Boolean) : NamedAnimationScript(g, if (twice) arrayOf("mini_scene/stretch", "mini_scene/stretch") else arrayOf("mini_scene/stretch"), "home", 2)
class RunScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/run"), "run")
class HelloScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/hello"), "hello")
class SpinScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/spin"), "spin")
class PigScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/kick_the_apple_tree"), "pig")
open class SleepScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/sleep"), "sleep")
class WalkAnimationScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("walk/0"), "walk_animation", 15)
class FrameScript(g: SpineActor, i: Int) : NamedAnimationScript(g, arrayOf("mini_scene/frame_$i"), "frame")
class TwoStepScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/hello", "mini_scene/wave"), "two_step")
class WinkScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/wink"), "wink")
class LookScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/look"), "look")
/**
 * i 0 digs at point 11, i 1 at point 34. Other values throw.
 */
class StepScript(g: SpineActor, i: Int) : NamedAnimationScript(g, arrayOf("diging/dig"), "step", arrayOf(11, 34)[i])
class WaveScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/wave"), "wave")
/**
 * Start, default and end play in sequence, none looping.
 */
class DanceScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("dance/happy/start", "dance/happy/default", "dance/happy/end"), "dance")
class SnowScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/kick_the_winter_tree"), "snow")
class RestScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/scratch_head"), "rest")
class IdleScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("idle/0"), "idle", 2)
class BowScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/bow"), "bow")
class BestScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("apple/shake_apple_tree_mega"), "best")
class SitScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("bench/sit_start", "bench/sit_idle", "bench/sit_finish"), "sit", 34)
class TapScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/hello"), "tap", 2)
class WalkScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("walk/0"), "walk", 9)
class WinterWalkScript(g: SpineActor) : NamedAnimationScript(g, arrayOf("mini_scene/kick_the_winter_tree"), "winter_walk", 9)

/** Sleeps on the bench and rests the mood tracker. */
class SleepScriptAction(g: SpineActor, private val tracker: StateTracker) : SleepScript(g) {
    // A cancelled run leaves the tracker alone. Any other stop sets it to its current level plus
    // 0.2.
    override fun onStop() {
        super.onStop()
        if (!isCancelled) tracker.setLevel(tracker.level() + 0.2f)
    }
}

/** Grandpa's idle cycle at the door: enter, play the variant's clip, exit; each part is a state. */
class CycleScript(g: SpineActor, private val variant: Int) : ActionScene("cycle", g) {
    inner class EnterState : Step()
    inner class PlayState : PlayAnimation("idle/cycle_$variant")
    inner class ExitState : Step()

    override fun fillTasks() {
        /**
         * Grandpa starts at the door. EnterState plays his home-exit pair, then the variant's idle
         * clip plays. ExitState plays "home_in" with the door's "open_home_in", and he is hidden
         * before the end.
         */
        placeAtPoint(1)
        addCommand(EnterState().also { it.animations = getGrandpa().getHomeExitAnimations(0) })
        addCommand(PlayState())
        addCommand(ExitState().also { it.animations = Pair("home_in", "open_home_in") })
        addCallback { actor.setVisible(false) }
        addCommand(EndCommand())
    }
}

/** Grandpa seated on the bench (side A of the bench routines). */
class BenchScene(g: SpineActor) : ActionScene("grandpa_bench", g) {
    inner class BenchAction(anim: String) : PlayAnimation(anim)

    /** Stands up from the bench. */
    inner class BenchStandAction : PlayAnimation("bench/sit_finish")

    /**
     * Both names are added to the shared task queue at start, and this scene removes them again on
     * stop.
     */
    private val tasks = listOf(EventTaskNames.nameOf(VillageEvent.GRANDPA_BENCH), "grandpa_bench")

    override fun fillTasks() {
        /**
         * Grandpa sits at point 34 with sit_start. Nothing here queues the stand-up, so the tasks
         * or chooseAction must add it.
         */
        placeAtPoint(34)
        playAnimation("bench/sit_start")
        tasks.forEach { taskQueue.add(TaskQueue.Task(it, this)) }
    }

    override fun onStop() {
        super.onStop()
        tasks.forEach { taskQueue.remove(it) }
    }

    companion object {
        /**
         * Bench sleep sequence: start, idle, snore, idle.
         */
        val sleepSteps = arrayOf("bench/bench_sleep_start", "bench/bench_sleep_idle", "bench/bench_sleep_snore", "bench/bench_sleep_idle")
    }
}

/** Grandpa the painter at his easel (side A of the Mona Lisa routine). */
class GrandmaActionScene(g: SpineActor) : ActionScene("artist", g) {
    inner class MonaLisaAction(anim: String) : PlayAnimation(anim)

    override fun fillTasks() {
        /**
         * Grandpa is placed at point 9 and nothing is queued, so the first tick reaches onIdle.
         */
        placeAtPoint(9)
    }

    companion object {
        /**
         * Clip names paint_1 to paint_6.
         */
        val mainAnims = Array(6) { "artist/monalisa/paint_${it + 1}" }
        /**
         * Clip names look_1 to look_7.
         */
        val extraAnims = Array(7) { "artist/monalisa/look_${it + 1}" }
    }
}
