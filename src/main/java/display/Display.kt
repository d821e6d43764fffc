package display

import android.content.res.Resources

object Display {
    /** Display pixels per dp. */
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density
}
