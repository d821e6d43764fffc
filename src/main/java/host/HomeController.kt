package host

import rs.core.event.Signal

/**
 * Home-screen actions of the GL host that the window listens to: a landscape was selected, the
 * alarm entry was clicked; plus the guide mode of the screen.
 */
class HomeController(private val host: GameHost) {
    val onAlarmClick = Signal()
    private var onLandscapeSelected: ((String, Boolean) -> Unit)? = null
    private var guideMode = false

    fun setOnLandscapeSelected(callback: (String, Boolean) -> Unit) {
        onLandscapeSelected = callback
    }

    fun landscapeSelected(landscapeId: String, isUserAction: Boolean) {
        // Nothing happens until a callback is set, and a later set replaces the earlier one.
        onLandscapeSelected?.invoke(landscapeId, isUserAction)
    }

    fun isGuideModeEnabled(): Boolean = guideMode

    /** Guide mode highlights the landscape button of the screen. */
    fun setGuideModeEnabled(value: Boolean) {
        guideMode = value
        // Without a screen only the flag is stored; this class does not update the button later.
        val button = host.getScreen()?.landscapeButton ?: return
        if (value) button.activateGuide() else button.deactivateGuide()
    }
}
