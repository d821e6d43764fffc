/*
 * Gathers small window helpers: a fullscreen flag, a status bar height lookup, popup elevation,
 * and an insets listener that turns system bar insets into view margins. The private margin helper
 * is called only from installInsetsListener, so the two always act as a pair.
 */
package app.ui.insets

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Window and system inset utilities.
 */
object WindowUtils {
    /**
     * Copies each system bar inset to the matching margin, e.g. a 48px top inset becomes topMargin
     * 48. The view's layout params must be MarginLayoutParams or the cast throws. Returning
     * CONSUMED passes no further insets to the view's children.
     */
    private fun applyInsetMargins(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val layoutParams: ViewGroup.MarginLayoutParams =
            v.layoutParams as ViewGroup.MarginLayoutParams

        layoutParams.apply {
            topMargin = insets.top
            leftMargin = insets.left
            bottomMargin = insets.bottom
            rightMargin = insets.right
        }
        // Setting the params again requests a new layout so the new margins take effect.
        v.layoutParams = layoutParams
        return WindowInsetsCompat.CONSUMED
    }

    fun setFullscreen(activity: Activity, view: View?) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        // A result of zero means the platform dimen was not found, so the height stays 0.
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun installInsetsListener(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            applyInsetMargins(v, insets)
        }
    }

    fun setPopupElevation(view: PopupWindow, elevation: Float) {
        view.elevation = elevation
    }
}
