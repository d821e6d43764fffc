/*
 * Builds a full-screen, see-through page of views at run time and adds it to the view set by
 * setHost, or to the window's container when none is set. It registers its close function with the
 * window's overlay controller. Both buttons go through finish, which saves the choice before
 * removing the page. dispose removes the overlay entry and the page, and can be called more than
 * once.
 */
package welcome

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.window.AndroidWindow
import i18n.Localization
import yo.core.options.GeneralOptions

/**
 * The first-run page over the landscape: it offers the landscape list. Choosing or skipping marks
 * the landscape as chosen; back closes the page (it is an overlay of the window).
 */
class Wizard(private val window: AndroidWindow) {
    /**
     * 0 means no host was set, so show falls back to the window's container.
     */
    private var hostId = 0
    private var page: ViewGroup? = null
    /**
     * This function object is kept in one field so the same instance is added to and removed from
     * the overlay controller; a new lambda would not match on remove.
     */
    private val close: () -> Unit = { dispose() }

    fun setHost(id: Int) {
        hostId = id
    }

    fun show() {
        val activity = window.activity
        val host: ViewGroup = if (hostId != 0) activity.findViewById(hostId) else window.container
        val page = LinearLayout(activity)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER
        // The ARGB value is black at about 80% opacity, so the landscape shows through.
        page.setBackgroundColor(0xcc000000.toInt())
        page.addView(TextView(activity).apply { text = Localization.translate("Welcome! Choose a landscape for your location.") })
        page.addView(Button(activity).apply {
            text = Localization.translate("Choose landscape")
            setOnClickListener {
                // The page closes before the landscape list opens, so both buttons leave the same
                // state behind.
                finish()
                window.getHostDelegate().openLandscapes()
            }
        })
        page.addView(Button(activity).apply {
            text = Localization.translate("Skip")
            setOnClickListener { finish() }
        })
        host.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.page = page
        window.overlayController.add(close)
    }

    private fun finish() {
        GeneralOptions.setLandscapeChosen(true)
        dispose()
    }

    fun dispose() {
        window.overlayController.remove(close)
        // Returns early when the page was never shown or is already gone, so a repeated call only
        // repeats the overlay remove.
        val page = page ?: return
        (page.parent as? ViewGroup)?.removeView(page)
        this.page = null
    }
}
