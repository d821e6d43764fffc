/*
 * Base for actor commands: execute starts a command, update runs each frame, and finish advances
 * s.commandQueue once. Waiting subclasses call moveAndWait, which pushes the actor horizontally
 * every frame and finishes once their predicate holds. simpleStateUpdateWaitTrack uses one track's
 * state as that predicate.
 */
package app.actor.action

import app.scene.base.ActionContext
import math.AngleUtils
import math.Vector2
import kotlin.reflect.KClass

abstract class Command {

    lateinit var s: ActionContext

    /**
     * Starts as the runtime class; CommandFactory.create replaces it with the key the command was
     * created under.
     */
    var type: KClass<*> = this::class

    private var finished = false
    val isFinished: Boolean
        get() = finished

    private var interruptible = false
    protected val isInterruptible: Boolean
        get() = interruptible


    open fun update(dt: Float) {}

    abstract fun describe(): String

    /**
     * Lets the command stop waiting for its animation track.
     */
    open fun allowInterrupt() {
        interruptible = true
    }

    open fun execute() {}

    open fun finish() {
        // Repeat calls return early, so the queue advances only once per command.
        if (finished) return
        s.commandQueue.next()
        finished = true
    }

    private fun tryFinishTrack(track: Int, onFinish: () -> Unit): Boolean {
        val state = s.actor.tracks
        val entry = state[track]
        // A missing entry, a completed entry, an entry with no animation name, or a pending
        // allowInterrupt all count as done, and onFinish runs before the command finishes.
        if (entry == null || entry.isComplete() || entry.getAnimationName() == null || interruptible) {
            onFinish()
            return true
        }
        return false
    }

    protected fun moveAndWait(dt: Float, predicate: ()-> Boolean) {
        val direction = AngleUtils.sign(s.direction)
        val moveSpeed = s.speed
        // When s.speed is 1e-8 or less, applyForce gets a fixed 6 instead of s.motion.speed.
        val speed = if (moveSpeed > 1e-8f) s.motion.speed else 6f
        s.motion.applyForce(Vector2(moveSpeed * direction, 0f), speed, dt)

        if (predicate()) {
            finish()
        }
    }

    /**
     * Moves the actor and finishes the command once the given animation track is done,
     * calling [onFinish] at that moment.
     */
    protected fun simpleStateUpdateWaitTrack(track: Int, dt: Float, onFinish: () -> Unit = {}) {
        moveAndWait(dt) { return@moveAndWait tryFinishTrack(track, onFinish) }
    }
}
