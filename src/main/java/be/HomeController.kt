package be

import rs.core.event.Signal

/**
 * Home-screen actions of the GL host that the window listens to: a landscape was selected, the
 * alarm entry was clicked; plus the landscape panel editor and the guide mode of the screen.
 */
class HomeController(private val host: GameHost) {
    val onAlarmClick = Signal()
    val editor = PanelEditor()
    private var onLandscapeSelected: ((String, Boolean) -> Unit)? = null
    private var guideMode = false

    fun setOnLandscapeSelected(callback: (String, Boolean) -> Unit) {
        onLandscapeSelected = callback
    }

    fun landscapeSelected(landscapeId: String, isUserAction: Boolean) {
        onLandscapeSelected?.invoke(landscapeId, isUserAction)
    }

    fun isGuideModeEnabled(): Boolean = guideMode

    /** Guide mode highlights the landscape button of the screen. */
    fun setGuideModeEnabled(value: Boolean) {
        guideMode = value
        val button = host.getScreen()?.landscapeButton ?: return
        if (value) button.activateGuide() else button.deactivateGuide()
    }

    /** The landscape panel's editor; back closes it before the window is left. */
    class PanelEditor {
        private var open = false

        fun isOpen(): Boolean = open

        fun open() {
            open = true
        }

        fun close() {
            open = false
        }
    }
}
