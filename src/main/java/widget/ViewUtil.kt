/*
 * Hidden views use GONE, so they also give up their layout space.
 */
package widget

import android.view.View

object ViewUtil {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
