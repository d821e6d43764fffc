/*
 * Panel showing a landscape actions container with a "Weather" button under it. The container is
 * built lazily, but init adds it as a child, so it is created with the panel. doStart registers
 * both as display items and shows the HUD panel. doStop removes the button listener, hides and
 * collapses the HUD panel and reapplies the actor view's orientation transform. Button state
 * changes invalidate the panel.
 */
package app.landscape.ui

import app.pulse.LandscapeActionsContainer
import host.AppHost
import rs.lib.mp.gl.ui.RsButton
import i18n.Localization
import kotlin.math.roundToInt
import rs.lib.mp.ui.Panel
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.DisplayItem
import scene.Hud
import appview.AppView

class LiveButtonPanel(private val view: AppView): Panel() {

    private val actionsContainerLazy = lazy { createActionsContainer(view) }

    private fun createActionsContainer(widget: AppView): LandscapeActionsContainer {
        return LandscapeActionsContainer(widget.getScreen())
    }

    private val actionsContainer: LandscapeActionsContainer by actionsContainerLazy

    /**
     * One listener instance, so doStop can remove exactly what was added and doStart can test
     * whether it is present.
     */
    private val stateListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            invalidate()
        }
    }

    private val liveButton: RsButton

    init {
        addChild(actionsContainer)

        val liveButton = RsButton()
        liveButton.name = "yo-live-button"
        liveButton.setToggleable(false)
        liveButton.initialize()
        val text = liveButton.getLabel()
        text.setText(Localization.translate("Weather"))
        liveButton.onStateChange.add(stateListener)

        this.addChild(liveButton)
        liveButton.validate()
        this.liveButton = liveButton
    }

    override fun doStop() {
        liveButton.onStateChange.remove(stateListener)
        hud.setPanelVisible(false)
        hud.setPanelExpanded(false)
        val landscape = view.getLandscape()
        val actorView = landscape.getActorView()
        // Resets the actor view to the transform that the landscape info gives for the stage's
        // current orientation.
        actorView.applyTransform(actorView.landscape.requireInfo().getOrientationInfo(requireStage().getOrientation()).transform)
    }

    override fun doStart() {
        // init already subscribes, so the first start skips this; a start after doStop adds the
        // listener again.
        if (!liveButton.onStateChange.has(stateListener)) liveButton.onStateChange.add(stateListener)
        items().add(DisplayItem(actionsContainer))
        val liveButtonItem = DisplayItem(liveButton)
        // The button gets priority 1, while the container item keeps the default.
        liveButtonItem.setPriority(1)
        items().add(liveButtonItem)
        hud.setPanelVisible(true)
    }

    val hud: Hud get() = view.getScreen().hud

    /**
     * Actions are reloaded from the app model on every layout. A visible container sits at the
     * origin with the panel's width, and the button goes 8 scaled units below it. minSpace is
     * always 0. Example: container height 120 with uiScale 2 puts the button at y = 136.
     */
    override fun doLayout() {
        val minSpace = (0f * uiScale()).roundToInt().toFloat()
        val screenWidth = screenSize().width
        val screenHeight = screenSize().height
        val stage = requireStage()
        val container = actionsContainer
        container.setActions(AppHost.model().actions())
        container.validate()
        log("landActionsContainer.paddingTop=${container.paddingTop}")
        var y = 0f
        run {
            val container = container
            if (container.isVisible) {
                container.isEnabled = true
                container.x = 0f
                container.y = 0f
                // Wide stages fit more action columns
                val columnCount = if (stage.isLandscape()) 4 else 2
                container.setColumnCount(columnCount)
                container.width = width
                container.validate()
                y += container.height.toInt()
            }
        }

        liveButton.x = minSpace
        liveButton.y = (y + 8 * uiScale()).roundToInt().toFloat()
    }
}
