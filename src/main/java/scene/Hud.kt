package scene

import app.tablet.LandscapeView
import rs.lib.mp.pixi.Container

/**
 * The HUD layer of a screen, over the landscape: the screen places its widgets in it. The full
 * HUD can be folded to its essentials (hudVisible), and a landscape panel (the live button panel)
 * can be shown and expanded at its bottom. Every change asks the screen for a new layout.
 */
class Hud(private val screen: LandscapeView) : Container() {
    private var hudVisible = true
    private var panelVisible = false
    private var debug = false
    private var topOffset = 0f
    /**
     * This is only set through setPanelExpanded and is kept apart from panelVisible.
     */
    var isExpanded = false
        private set

    fun isHudVisible() = hudVisible

    fun setHudVisible(value: Boolean) = change { hudVisible = value }

    fun isPanelVisible() = panelVisible

    fun setPanelVisible(value: Boolean) = change { panelVisible = value }

    fun setPanelExpanded(value: Boolean) = change { isExpanded = value }

    /** Test, demo and screenshot runs: the HUD shows what it would otherwise hide. */
    fun setDebug(value: Boolean) = change { debug = value }

    /** The HUD never takes a touch itself, so the landscape under its empty parts still does; made not interactive, its widgets take none. */
    override fun setInteractive(value: Boolean) {
        isInteractiveChildren = value
    }

    /** Where the HUD's content starts below the header and the top bars. */
    fun getTopOffset() = topOffset

    /** The pull-down indicator rests there too, in the middle. */
    fun setTopOffset(value: Float) {
        topOffset = value
        // The screen width is read now. A later resize leaves the indicator where it is until this
        // runs again.
        screen.refreshSwitchController.setTarget(screen.width / 2, value)
    }

    /**
     * Every setter asks for a new layout, even when the value is unchanged.
     */
    private fun change(block: () -> Unit) {
        block()
        screen.invalidate()
    }
}
