package values

object Primitives {
    /** "true"/"false", as analytics values. */
    fun of(b: Boolean): String = b.toString()
}

/**
 * Top-level alias of Primitives.of.
 */
fun formatBoolean(b: Boolean) = Primitives.of(b)
