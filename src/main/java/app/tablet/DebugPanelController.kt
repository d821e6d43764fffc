package app.tablet

import appview.AppView
import rs.lib.mp.gl.ui.RsButton
import yo.core.options.GeneralOptions

/**
 * The developer panel of a screen, shown in developer mode: the window mode and the screen's
 * layout version. panel is null outside developer mode.
 */
class DebugPanelController(private val view: AppView) {
    var panel: RsButton? = null
        private set
    private val modeListener: () -> Unit = { update() }

    fun start() {
        if (!GeneralOptions.developerMode.isEnabled) return
        panel = RsButton().apply { name = "debugPanel" }
        view.getDebugPanel().getWindowModeChange().add(modeListener)
        update()
    }

    private fun update() {
        panel?.setText("mode=${view.getDebugPanel().getMode()}, layout=${view.getLayoutVersion()}")
    }

    fun dispose() {
        view.getDebugPanel().getWindowModeChange().remove(modeListener)
        panel = null
    }
}
