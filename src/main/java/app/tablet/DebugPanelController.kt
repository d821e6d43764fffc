package app.tablet

import appview.AppView
import rs.lib.mp.gl.ui.RsButton
import yo.core.options.GeneralOptions

/**
 * The developer panel of a screen, shown in developer mode: the window mode and the screen's
 * layout version. panel is null outside developer mode.
 */
class DebugPanelController(private val view: AppView) {
    var panel: DebugPanel? = null
        private set

    fun start() {
        if (!GeneralOptions.developerMode.isEnabled) return
        // start runs on the new panel before it is stored in the field.
        panel = DebugPanel(view).also { it.start() }
    }

    fun dispose() {
        panel?.dispose()
        // Cleared so a later start builds a fresh panel.
        panel = null
    }
}

/** The window mode and the screen's layout version; start() keeps the text current until dispose. */
class DebugPanel(private val view: AppView) : RsButton() {
    /**
     * Kept in a field so doDispose removes the same object start added; a new lambda would not
     * match.
     */
    private val modeListener: () -> Unit = { update() }

    init {
        name = "debugPanel"
    }

    fun start() {
        view.getDebugPanel().getWindowModeChange().add(modeListener)
        update()
    }

    private fun update() {
        setText("mode=${view.getDebugPanel().getMode()}, layout=${view.getLayoutVersion()}")
    }

    override fun doDispose() {
        view.getDebugPanel().getWindowModeChange().remove(modeListener)
        super.doDispose()
    }
}
