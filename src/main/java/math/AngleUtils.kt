package math

/** Directions are Int: 1 left, 2 right, 3 up (level above), 4 down (level below), 0 none. */
object AngleUtils {
    /** -1 for left, +1 for right, 0 otherwise. */
    fun sign(d: Int): Int = when (d) {
        1 -> -1
        2 -> 1
        else -> 0
    }

    /**
     * Left and right swap, and up and down swap; 0 and any unknown value map to themselves.
     */
    fun opposite(d: Int): Int = when (d) {
        1 -> 2
        2 -> 1
        3 -> 4
        4 -> 3
        else -> d
    }

    /** The direction that faces into the view from side n (1 left, 2 right), checked to be a side. */
    fun toDirection(n: Int): Int {
        require(n == 1 || n == 2) { "not a side: $n" }
        // Side 1 (left) faces into the view rightward, so the direction is the opposite side, e.g.
        // 1 gives 2.
        return opposite(n)
    }

    /**
     * A zero delta counts as right; only a negative dx gives left.
     */
    fun directionFromDelta(dx: Float): Int = if (dx < 0f) 1 else 2

    /** Rotation states cycle 0, 1, 2. */
    fun nextRotation(state: Int): Int = (state + 1) % 3

    fun isValid(kind: Int): Boolean = kind in 1..4

    fun isVertical(d: Int): Boolean = d == 3 || d == 4

    fun nameOf(d: Int): String = when (d) {
        1 -> "left"
        2 -> "right"
        3 -> "up"
        4 -> "down"
        else -> "none"
    }
}
