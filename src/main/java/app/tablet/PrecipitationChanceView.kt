/*
 * Shows the current precipitation chance as two stacked transparent buttons, a localized kind
 * label above a percentage, inside a skinned container that the screen lays out. The constructor
 * builds the hidden container and subscribes updateDisplay to moment model changes. refresh reruns
 * updateDisplay on demand, and dispose unsubscribes. updateDisplay toggles visibility, invalidates
 * the screen only when visibility changes, and rewrites the texts only while visible.
 */
package app.tablet

import platform.AppConfig
import i18n.Localization
import kotlin.math.roundToInt
import device.DeviceInfo
import rs.core.event.Event
import rs.core.event.EventListener
import layout.VerticalLayout
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.gl.ui.RsButton

class PrecipitationChanceView(private val screen: LandscapeView) {
    private val chanceButton: RsButton
    private val amountButton: RsButton
    private val container: SkinnedContainer
    private val updateListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateDisplay()
        }
    }

    val precipitationChanceContainer: SkinnedContainer
        get() = container

    init {
        val uiManager = screen.requireStage().uiManager
        val baseSize = uiManager.baseSize
        val theme = uiManager.theme
        val container = LayoutContainer(VerticalLayout())

        val chanceButton = RsButton()
        chanceButton.setName("RsButtonTransparent")
        this.chanceButton = chanceButton
        chanceButton.setInteractive(false)
        chanceButton.initialize()
        chanceButton.setMinWidth(0f)
        // Phones use the small font; both buttons share the chosen style.
        var fontStyle = theme.smallFontStyle
        if (!DeviceInfo.isPhone()) {
            fontStyle = theme.fontStyle
        }
        chanceButton.label.setFontStyle(fontStyle)
        container.addChild(chanceButton)

        val amountButton = RsButton()
        amountButton.setName("RsButtonTransparent")
        this.amountButton = amountButton
        amountButton.initialize()
        amountButton.setMinWidth(0f)
        amountButton.setMinHeight(0f)
        amountButton.label.setFontStyle(fontStyle)
        container.addChild(amountButton)

        val label = SkinnedContainer(container)
        label.setName("precipitationChance")
        label.setInteractive(false)
        label.setFocusable(false)
        label.setVisible(false)
        this.container = label
        // Reserves at least four base sizes in each direction, even for short texts.
        label.setMinWidth(baseSize * 4.0f)
        label.setMinHeight(baseSize * 4.0f)

        screen.view.getModel().getMomentModel().onChange.add(updateListener)
        label.setVisible(false)

        updateDisplay()
    }

    private fun updateDisplay() {
        val view = this.screen.view
        val chance = view.getModel().getMomentModel().weather.current.precipitation
        val probability = if (chance.isProvided()) chance.probability else Float.NaN
        // Hidden when no probability is provided, in demo or screenshot mode, during a pending
        // live transition, or outside layoutVersion 0.
        val visible = !probability.isNaN() && !AppConfig.isDemoMode && !AppConfig.isScreenshotMode && !view.getModel().getMomentController().isLiveTransitionPending() && this.screen.layoutVersion == 0
        if (this.container.isVisible() != visible) {
            this.container.setVisible(visible)
            this.screen.invalidate()
        }
        // Text is not updated while hidden, so probability is never NaN below this point.
        if (!visible) return
        val type = chance.type
        val chanceText: String
        // "rain" and "snowAndRain" both read as rain chance. A null or any other type falls back
        // to the generic label.
        chanceText = if (type != null) {
            when (type) {
                "rain", "snowAndRain" -> Localization.translate("Rain chance")
                "snow" -> Localization.translate("Snow chance")
                else -> Localization.translate("Precipitation chance")
            }
        } else {
            Localization.translate("Precipitation chance")
        }
        chanceButton.setText(chanceText)
        // Probability is a fraction from 0 to 1: 0.347 becomes 34.7, rounds to 35 and is shown as
        // "35%".
        val amountText = (probability * 100).roundToInt().toString() + "%"
        amountButton.setText(amountText)
    }

    /**
     * Removes the model listener added in init; until then every moment change reruns
     * updateDisplay.
     */
    fun dispose() {
        screen.view.getModel().getMomentModel().onChange.remove(updateListener)
    }

    fun refresh() {
        updateDisplay()
    }

}
