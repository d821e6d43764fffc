package appview

import landscape.LandscapeNest
import rs.core.event.DeltaEvent
import rs.lib.mp.ui.UiManager

/**
 * Sets the UI colour scheme from the light of the shown landscape: the default (day) scheme, or a
 * dark one at night. Re-applied when the landscape or its light changes.
 */
class UiSchemeController(private val uiManager: UiManager, private val nest: LandscapeNest) {
    /**
     * null until the first update, so start() always applies a scheme.
     */
    private var dark: Boolean? = null
    private val contextListener: (DeltaEvent) -> Unit = { update() }
    private val landscapeListener: (Any?) -> Unit = { update() }

    fun start() {
        nest.onLandscapeChange.add(landscapeListener)
        nest.context.onChange.add(contextListener)
        update()
    }

    fun dispose() {
        nest.onLandscapeChange.remove(landscapeListener)
        nest.context.onChange.remove(contextListener)
    }

    private fun update() {
        val isDark = nest.context.model.light.isDark()
        // Only a switch between light and dark sets a new scheme. Other light changes keep the
        // current one.
        if (dark == isDark) return
        dark = isDark
        // Dark values are set over the default scheme. The light case applies the default
        // unchanged.
        val scheme = UiManager.defaultScheme()
        if (isDark) {
            scheme["alpha"] = 0.75f
            scheme["backgroundAlpha"] = 0.5f
            scheme["isDark"] = true
        }
        uiManager.setScheme(scheme)
    }
}
