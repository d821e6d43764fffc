package math

/** Not a colour: a 3-float vector (x, y = up, z = depth) for velocities and forces. */
class ColorTransform(x: Float, y: Float = x, z: Float = x) {
    @JvmField
    val data = floatArrayOf(x, y, z)

    fun isValid() = data.all { it.isFinite() }

    override fun toString() = data.joinToString(", ", "(", ")")
}
