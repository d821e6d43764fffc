package alarm

import app.tablet.LandscapeView
import rs.lib.mp.gl.ui.RsButton

/**
 * The prompt in the middle of the screen while an alarm rings. The alarm service is not part of
 * this slice, so no alarm is ever active and the prompt stays hidden.
 */
class AlarmPromptController(private val screen: LandscapeView) {
    /**
     * Hidden from creation and named so it can be found in the display tree.
     */
    private val view = RsButton().apply {
        name = "alarmPrompt"
        isVisible = false
    }

    /**
     * Always false here.
     */
    fun isActive(): Boolean = false

    fun getView(): RsButton = view
}
