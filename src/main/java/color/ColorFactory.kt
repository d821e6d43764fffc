package color

/**
 * Colour transforms as 8 floats: red, green, blue, alpha multipliers, then red, green, blue,
 * alpha offsets (0..1 units).
 */
object ColorFactory {
    /** Identity, with an alpha multiplier. */
    fun createTransform(alpha: Float = 1f) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /** Every multiplier is light: 0 hides, 1 is identity. */
    fun createLightTransform(light: Float) = floatArrayOf(light, light, light, light, 0f, 0f, 0f, 0f)

    /** Multiplies red, green and blue by those of color (0xRRGGBB). */
    fun createColorTransform(color: Int) =
        floatArrayOf((color shr 16 and 255) / 255f, (color shr 8 and 255) / 255f, (color and 255) / 255f, 1f, 0f, 0f, 0f, 0f)
}

/**
 * Multipliers 1, 1, 1, alpha and zero offsets. Example: 0.5 draws at half opacity.
 */
fun colorTransform(alpha: Float): FloatArray = ColorFactory.createTransform(alpha)
