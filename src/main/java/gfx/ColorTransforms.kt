package gfx

object ColorTransforms {
    /** Blends toward color by amount: rgb multipliers become 1 - amount, offsets amount × channel. */
    fun setTint(tf: FloatArray, color: Int, amount: Float) {
        for (i in 0..2) {
            tf[i] = 1 - amount
            // i picks red, green and blue with shifts 16, 8 and 0; e.g. amount 0.5 with red 255
            // gives an offset of 0.5.
            tf[4 + i] = amount * (color shr (16 - 8 * i) and 255) / 255f
        }
    }
}
