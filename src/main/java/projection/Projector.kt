package projection

import math.Vector2

/**
 * A perspective for 2-D actors: scale(z) = focalLength / z, and a world point projects to the
 * centre of the width × height area plus its x, y times that scale, clamped to the area on the
 * limited axes.
 */
class Projector {
    var width = 0
        private set
    var height = 0
        private set
    var depth = 0f
        private set
    private var focalLength = 1f
    private var limitX = true
    private var limitY = true

    fun setSize(w: Int, h: Int, depth: Float) {
        width = w
        height = h
        this.depth = depth
    }

    fun setFocalLength(value: Float) {
        focalLength = value
    }

    fun setLimitX(value: Boolean) {
        limitX = value
    }

    fun setLimitY(value: Boolean) {
        limitY = value
    }

    /**
     * z must be non-zero: 0 gives infinity and a negative z mirrors the point. E.g. focal 500, z
     * 250 gives scale 2.
     */
    fun scale(z: Float): Float = focalLength / z

    fun project(x: Float, y: Float, z: Float): Vector2 {
        val s = scale(z)
        // E.g. width 800, x 100, scale 2 gives px = 400 + 200 = 600.
        var px = width / 2f + x * s
        var py = height / 2f + y * s
        // Clamping pins off-area points to the edge instead of dropping them.
        if (limitX) px = px.coerceIn(0f, width.toFloat())
        if (limitY) py = py.coerceIn(0f, height.toFloat())
        return Vector2(px, py)
    }
}
