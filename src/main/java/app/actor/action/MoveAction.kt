package app.actor.action

import app.spine.AnimationOptions
import math.AngleUtils
import math.Vector2
import kotlin.math.abs

/**
 * Moves the actor horizontally (at its clip's speed) to a village point, plus the offset for MOVE_OFFSET, its depth along the way.
 * Done within 5 units (1e-6 when exact) or once past it; with waitCycle it then also waits for track 0's cycle to end.
 */
class MoveAction(private val node: Int, private val kind: MoveKind) : Command() {
    enum class MoveKind { MOVE, MOVE_OFFSET }

    private var offset = Vector2()
    private var exact = false
    private var waitCycle = false
    private var reached = false
    private var phase = 0f
    private var start: Vector2? = null

    constructor(node: Int, offset: Vector2) : this(node, MoveKind.MOVE_OFFSET) {
        this.offset = offset
    }

    fun setOffset(v: Vector2) {
        offset = v
    }

    fun setExact(value: Boolean) {
        exact = value
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    override fun describe() = "move($node, $kind, offset=$offset, exact=$exact)"

    /** With no clip on track 0, after the mode's start or turn clip, or a clip that does not move, the mode's cycle (which moves) follows there. */
    override fun execute() {
        val mode = s.actor.getBaseAnimation()
        // Prefers "<mode>/0", then "<mode>/default"; when neither exists, no clip is played.
        val cycle = listOf("$mode/0", "$mode/default").firstOrNull { s.spineObject.state.hasAnimation(it) } ?: return
        if (s.actor.trackNames[0] in listOf("", "$mode/start", "$mode/turn") || s.speed <= 0f) s.animator.playAnimation(0, AnimationOptions(cycle, true, true))
    }

    override fun update(dt: Float) = moveAndWait(dt) {
        // Recomputed every frame, so a node that moves is followed.
        val target = s.navigation.node(node).position + (if (kind == MoveKind.MOVE_OFFSET) offset else Vector2())
        val dx = target.x - s.actor.worldX
        // the depth follows the straight line from where the move began to the point (a slanted walk)
        val from = start ?: Vector2(s.actor.worldX, s.actor.worldZ).also { start = it }
        // Skipped when start and target share x, which avoids dividing by zero; clamping keeps the
        // end depth on overshoot. From (0,100) to (50,200), x=25 gives depth 150.
        if (abs(target.x - from.x) > 1e-6f) s.actor.worldZ = from.y + (target.y - from.y) * ((s.actor.worldX - from.x) / (target.x - from.x)).coerceIn(0f, 1f)
        // Once reached, it stays reached; passing the target in the facing direction also counts.
        reached = reached || abs(dx) < (if (exact) 1e-6f else 5f) || dx * AngleUtils.sign(s.direction) < 0f
        val entry = s.actor.tracks[0]
        // The fraction through the current cycle; a drop such as 0.9 to 0.1 marks a wrap.
        val p = if (entry == null || entry.trackDuration <= 0f) 0f else entry.trackTime / entry.trackDuration % 1f
        val wrapped = p < phase
        phase = p
        // True ends the move.
        reached && (!waitCycle || entry == null || wrapped)
    }
}
