package app.pulse

import android.graphics.Typeface

/** The app's regular and bold UI fonts. */
object AppFonts {
    /**
     * Platform default faces, so nothing is read from assets.
     */
    val regularFont: Typeface = Typeface.DEFAULT
    val boldFont: Typeface = Typeface.DEFAULT_BOLD
}
