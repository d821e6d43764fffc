package app.actor.action

import app.spine.AnimationOptions
import math.AngleUtils
import math.Vector2

/**
 * Shows the actor and plays a clip on track 0. A looping clip finishes the command at once; otherwise it finishes when
 * the clip completes (or, with a target point, once the actor reaches that x). The actor moves at the clip's speed.
 */
open class PlayAnimation(private val name: String, private val loop: Boolean = false) : Command() {
    private var targetPoint: Vector2? = null
    private var callback: (() -> Unit)? = null
    private var listener: ((String) -> Unit)? = null

    fun setTargetPoint(v: Vector2) {
        targetPoint = v
    }

    /** f runs on every update. */
    fun setCallback(f: () -> Unit) {
        callback = f
    }

    /** f gets the names of the clip's keyed events. */
    fun setListener(f: (String) -> Unit) {
        listener = f
    }

    override fun describe() = "play($name, loop=$loop)"

    override fun execute() {
        s.actor.setVisible(true)
        // With no entry, the command finishes at once, so the queue is not held by a clip that
        // never started.
        val entry = s.animator.playAnimation(0, AnimationOptions(name, loop)) ?: return finish()
        // Only event type 5 is forwarded to the listener; other types are ignored.
        entry.setListener { _, type, _, event -> if (type == 5) listener?.invoke(event) }
        if (loop) finish()
    }

    override fun update(dt: Float) {
        callback?.invoke()
        val target = targetPoint
        // Reaching or passing the target x in the facing direction ends the command before the
        // clip completes.
        if (target != null && (target.x - s.actor.worldX) * AngleUtils.sign(s.direction) <= 0f) return finish()
        simpleStateUpdateWaitTrack(0, dt)
    }
}
