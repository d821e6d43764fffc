package text

import android.graphics.Typeface

/** A named font and its size in px. */
class FontStyle(val font: Typeface?, val size: Int) {
    private var name: String? = null

    fun getName(): String? = name

    fun setName(value: String) {
        name = value
    }

    /**
     * A null name prints as empty, e.g. "FontStyle( 12)".
     */
    override fun toString() = "FontStyle(${name ?: ""} $size)"
}
