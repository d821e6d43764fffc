package yo.lib.mp.gl.landscape.core

import math.ColorTransform
import math.Vector2

/**
 * Perspective of a landscape's actor layer. World: x right, y down (0 = ground), z depth from the eye. A point shows at
 * (centerX + x·s, horizonY + (cameraHeight + y)·s) with s = focalLength / z.
 */
class Projection {
    var pixelsPerMeter = 100f
    var focalLength = 1000f
    var cameraHeight = 160f
    var centerX = 0f
    var horizonY = 0f
    var viewWidth = 0f

    /**
     * z must not be 0. Example: focalLength 1000 at z 500 gives scale 2, twice the size shown at z
     * 1000.
     */
    fun scale(z: Float) = focalLength / z

    /** World (x, y, z) to screen (x, y, z). */
    fun project(p: ColorTransform): ColorTransform {
        val s = scale(p.data[2])
        return ColorTransform(centerX + p.data[0] * s, horizonY + (cameraHeight + p.data[1]) * s, p.data[2])
    }

    /** Screen (x, y) back to the ground point (y = 0) that shows there. */
    fun unproject(p: ColorTransform) = unprojectAt(Vector2(p.data[0], p.data[1]), focalLength * cameraHeight / (p.data[1] - horizonY))

    /** The world point at depth z that shows at screen point v. */
    fun unprojectAt(v: Vector2, z: Float): ColorTransform {
        val s = scale(z)
        return ColorTransform((v.x - centerX) / s, (v.y - horizonY) / s - cameraHeight, z)
    }

    /** Screen point of the ground point (x, z). */
    fun projectXz(v: Vector2): Vector2 = project(ColorTransform(v.x, 0f, v.y)).let { Vector2(it.data[0], it.data[1]) }
}
