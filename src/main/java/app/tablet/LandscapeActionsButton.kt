/*
 * A round, focusable button that logs an analytics event on tap and opens the screen's landscape
 * actions. It shows only when the current landscape's manifest has actions, the landscape nest's
 * panel stack is empty, and the view mode is not 2. It subscribes to landscape changes when added
 * to the stage and unsubscribes on removal, rechecking visibility each time.
 */
package app.tablet

import appview.AppView
import assets.UiAssets
import landscape.Landscape
import rs.lib.mp.gl.ui.RsButton
import rs.core.event.Event
import diagnostics.Analytics
import yo.lib.mp.model.landscape.ui.LandscapeActions

class LandscapeActionsButton(private val view: AppView) : RsButton() {
    companion object {}

    init {
        setInteractive(true)
        setFocusable(true)
        setSelectable(false)
        setButtonStyle("round-button")
        val icons = UiAssets.getInstance().getIcons()
        setIcon(icons.createSprite("smile"))
    }

    private var styleName: String? = "round-button"

    private fun onLandscapeSwitch(e: Event) {
        updateVisibility()
    }

    private fun updateVisibility() {
        var actions: LandscapeActions? = null
        val landscape = landscape.info
        if (landscape != null) {
            val manifest = landscape.manifest
            if (manifest != null) {
                actions = manifest.actions
            }
        }
        // Any null step (info, manifest or actions) hides the button.
        setVisible(actions != null && screen.landscapeNest.getPanelStack().getTop() == null && this.view.getMode() != 2)
    }

    val screen: LandscapeView
        get() = this.view.getScreen()

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeNest.onLandscapeChange.add(this::onLandscapeSwitch)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removal relies on two bound references to the same method on the same receiver comparing
        // equal.
        screen.landscapeNest.onLandscapeChange.remove(this::onLandscapeSwitch)
    }

    override fun doTap() {
        Analytics.logEvent("landscape_actions_button_action", null)
        screen.openLandscapeActions()
    }

    val landscape: Landscape
        get() = view.getScreen().landscapeNest.landscape

    /**
     * The style name is kept in this class's own field rather than passed to RsButton.
     */
    override fun getStyleName(): String? {
        return styleName
    }

    override fun setStyleName(styleName: String?) {
        this.styleName = styleName
    }

}
