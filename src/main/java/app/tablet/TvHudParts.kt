package app.tablet

import app.pulse.TemperatureIndicator
import app.pulse.TimeLabel
import appview.AppView
import classic.ClassicInspector
import forecast.ForecastPanel
import i18n.Localization
import inspector.Inspector
import inspector.InspectorView
import layout.HorizontalLayout
import layout.VerticalLayout
import rs.core.event.EventDispatcher
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.LayoutContainer
import timebar.TimeBar
import weather.WeatherStatePanel
import yo.lib.mp.model.YoModel

// The parts of the TV HUD (AppTabletScreenController), each around the HUD widget it lays out.

/** The weather details of the TV HUD, under the forecast. */
internal class TimeBarSetup(view: AppView) {
    /**
     * The inspector reads the window's moment model.
     */
    private val box = InspectorBox(ClassicInspector(view.getModel().getMomentModel()))

    /**
     * getFolder and getInspector return the same box.
     */
    fun getFolder(): DisplayObject = box

    fun getInspector() = box

    fun dispose() = box.dispose()

    class InspectorBox(inspector: Inspector) : Control(inspector) {
        // Only the left padding changes.
        fun setLeftInset(value: Float) = setPaddingLeft(value)
    }
}

/** The forecast row and, beside the HUD buttons, the current weather. */
internal class ForecastSetup(screen: LandscapeView) {
    /**
     * The forecast is handed to the panel once, when the part is built.
     */
    private val panel = ForecastBox(ForecastPanel(screen.view).apply { setForecast(screen.view.getModel().getMomentModel().weather.forecast) })
    private val secondary = WeatherBox()

    fun getPanel() = panel

    fun getSecondaryPanel() = secondary

    fun dispose() {
        panel.dispose()
        secondary.dispose()
    }

    class ForecastBox(private val forecast: ForecastPanel) : Control(forecast) {
        private var linkedView: DisplayObject? = null

        /** A tap on the forecast shows [view] (the weather details). */
        fun setLinkedView(view: DisplayObject) {
            linkedView = view
            // Each call adds one more listener; all of them read the field on a tap, so the latest
            // view is the one shown.
            forecast.onMotion.add { e -> if (e.getAction() == 1) linkedView?.isVisible = true }
        }

        fun setScrollable(value: Boolean) {
            isInteractive = value
        }

        /**
         * For example, a cell width of 80 gives a minimum width of 400 for the five days.
         */
        fun setCellWidth(value: Float) = forecast.setMinWidth(value * DAYS)
    }

    class WeatherBox : Control(WeatherStatePanel()) {
        var spacingX = 0
        var spacingY = 0

        /**
         * spacingX must be set before setCompact(false) for it to take effect.
         */
        fun setCompact(value: Boolean) = setPadding(if (value) 0f else spacingX.toFloat())

        fun setDetailsVisible(value: Boolean) {
            content.isVisible = value
        }
    }

    companion object {
        private const val DAYS = 5
    }
}

/** The time bar row with the weather-details button; a tap on the button is a change of the bar. */
internal class LandscapeSetup(screen: LandscapeView, inspector: Inspector, temperature: TemperatureIndicator) {
    private val bar = Bar(TimeBar(screen.view, screen.view.getModel().getMomentModel()), InspectorView(inspector, temperature))

    fun getBar() = bar

    fun dispose() = bar.dispose()

    class Bar(timeBar: TimeBar, details: InspectorView) : LayoutContainer(HorizontalLayout()) {
        val onChange = EventDispatcher<Any?>()

        init {
            addChild(timeBar)
            addChild(details)
            // A click on the details button is passed on as the bar's onChange.
            details.onClick.add { onChange.dispatch(it) }
        }
    }
}

/** The landscape strip: the time of the shown moment over the screen's landscape panel (the load status). */
internal class LandscapeNestPanel(screen: LandscapeView) {
    private val label = TimeLabel(screen.view.getModel().getMomentModel().moment)
    private val panel = Strip(label, screen.landscapePanel)

    fun getPanel() = panel

    /**
     * Returns the same strip as getPanel.
     */
    fun getTimeLine() = panel

    fun dispose() = panel.dispose()

    /**
     * The label sits above the landscape panel, in the order they are added.
     */
    class Strip(private val label: TimeLabel, landscapePanel: DisplayObject) : Control(LayoutContainer(VerticalLayout()).apply { addChild(label); addChild(landscapePanel) }) {
        fun setSideMargin(value: Int) = setPaddingHorizontal(value.toFloat())

        fun setLabelVisible(value: Boolean) {
            label.isVisible = value
        }
    }
}

/** The radar button, which slides in from the side when the radar is offered. */
internal class RadarSetup(private val button: RadarButton) {
    private var shownX = 0
    private var hiddenX = 0

    fun getBackground(): DisplayObject = button

    fun getButtonBox() = button

    fun setShownX(value: Int) {
        shownX = value
    }

    fun setHiddenX(value: Int) {
        hiddenX = value
    }

    /**
     * The remote config is read on each call; call update again after shownX or hiddenX changes.
     */
    fun update() = button.setX((if (YoModel.remoteConfig.getBoolean("show_radar_button")) shownX else hiddenX).toFloat())

    fun dispose() = button.dispose()
}

/** The TV location chooser: shown while the location is unknown; a click asks for a location. */
class LocationSelector(@Suppress("UNUSED_PARAMETER") view: AppView) : RsButton() {
    /**
     * The same dispatcher as onClick, so any click fires onSelect.
     */
    val onSelect: EventDispatcher<RsButton> = onClick

    init {
        name = "locationSelector"
        setText(Localization.translate("Location"))
        // Stays hidden until show().
        isVisible = false
    }

    fun show() = setVisible(true)

    fun hide() = setVisible(false)
}
