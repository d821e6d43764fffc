/*
 * Shows a button for the current landscape's weather alerts and opens them on tap, with the icon,
 * skin fill and two halos set by the alert level. On stage add it keeps the landscape's weather
 * model, subscribes to forecast changes at once, and posts to the main thread its subscriptions to
 * options, alert preferences and alert-report changes. Removal undoes these against that same
 * model. Each change reads the report's maximum level and posts it to the thread controller, where
 * applyAlertLevel stores it and runs updateVisibility only when it differs.
 */
package app.tablet

import alerts.AlertLevels
import alerts.AlertSettings
import appview.AppView
import assets.UiAssets
import rs.lib.mp.ui.ThemeSkin
import rs.lib.mp.gl.ui.RsButton
import diagnostics.Analytics
import errors.ErrorReporter
import features.Features
import i18n.Localization
import model.LandscapeModel
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.CircleGraphics
import rs.lib.mp.pixi.Texture
import platform.Threads
import warnings.AlertItem
import warnings.AlertReport
import weather.ForecastModel
import weather.WeatherModel
import yo.lib.mp.model.YoModel

class AlertButton(private val view: AppView) : RsButton() {
    /**
     * "unknown" stands for no report or no maximum level; updateVisibility and isMinorAlert
     * compare against these exact strings.
     */
    private var alertLevel: String = "unknown"
    /**
     * When true, updateVisibility keeps the button hidden while the level is "unknown"; the setter
     * only stores the flag, so it applies from the next update.
     */
    private var unknownHidden: Boolean = false
    private var backgroundTransparent: Boolean = false
    private var alertEnabled: Boolean = true
    /**
     * Can be replaced from outside; doTap logs an analytics event and then calls whatever this
     * holds.
     */
    var tapAction: () -> Unit = { handleTap() }
    private var buttonStyle: String? = "round-button"

    /**
     * Both halos start white and are children of the button; updateVisibility chooses which ones
     * show and doLayout places them.
     */
    private val smallHalo: CircleGraphics = CircleGraphics()
    private val largeHalo: CircleGraphics = CircleGraphics()

    private val forecastListener: (Event) -> Unit = { onForecastChanged() }
    private val alertListener: (AlertReport) -> Unit = { onAlertChanged(it) }
    private val refreshAction: () -> Unit = { onAlertRefresh() }
    /**
     * Kept by doStageAdded so doStageRemoved detaches from the same model; removal before any add
     * fails at checkNotNull.
     */
    private var registeredWeather: WeatherModel? = null

    private val optionsListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.post { optionsChanged() }
        }
    }

    init {
        name = "warningButton"
        isInteractive = true
        focusable = true
        touchable = true

        setIcon(UiAssets.getInstance().getIcons().getTexture("info_outline"))
        setSkinClass(view.getTheme().getDefaultButtonSkinClass())

        smallHalo.setColor(0xffffff)
        smallHalo.setAlpha(0.5f)
        largeHalo.setColor(0xffffff)
        largeHalo.setAlpha(0.8f)

        // Radii follow the UI scale, so a scale of 2 gives 10 for the large halo and 8 for the
        // small one; the small halo is added second and so draws on top.
        val pixelScale = view.getStage().getUiManager().getScale()
        largeHalo.setRadius(pixelScale * 5)
        addChild(largeHalo)
        smallHalo.setRadius(pixelScale * 4)
        addChild(smallHalo)
    }

    private fun optionsChanged() {
        if (isDisposed) {
            return
        }
    }

    private fun handleTap() {
        // The id is read at tap time, so the posted call opens alerts for the landscape that was
        // showing when tapped.
        val landscapeId: String = getLandscapeModel().getId()
        Threads.getMainThread().post { showAlert(landscapeId) }
    }

    private fun showAlert(landscapeId: String) {
        // The report may have been cleared since the tap; then there is nothing to open.
        val alertReport = getAlertReport() ?: return
        Analytics.logEvent("alert_button_action", null)
        val controller = view.getController()
        // Exactly one item opens that alert directly; zero items, or more than one, opens the list
        // for the landscape.
        if (alertReport.getItems().size == 1) {
            val alert = alertReport.getItems()[0] as AlertItem
            controller.openAlert(landscapeId, alert.getId())
        } else {
            controller.openAlerts(landscapeId)
        }
    }

    private fun registerListeners(weather: WeatherModel) {
        if (isDisposed) {
            return
        }
        YoModel.options.onChange.subscribe(optionsListener)
        AlertSettings.getPreferences().onChange.add(refreshAction)
        weather.onAlertReportChange().add(alertListener)
        // Refreshes right after subscribing, so the button matches the current report without
        // waiting for an event.
        refreshAlertLevel()
    }

    private fun unregisterListeners(weather: WeatherModel) {
        YoModel.options.onChange.unsubscribe(optionsListener)
        AlertSettings.getPreferences().onChange.remove(refreshAction)
        weather.onAlertReportChange().remove(alertListener)
    }

    private fun getForecastModel(): ForecastModel = getLandscapeModel().weather.forecast

    fun getLandscapeModel(): LandscapeModel = view.getContext().model

    fun getAlertReport(): AlertReport? = getLandscapeModel().weather.getAlertReport()

    /**
     * True only when AlertLevels.compare ranks the stored level above "minor"; this decides
     * whether the small halo shows.
     */
    fun isMinorAlert(): Boolean = AlertLevels.compare(alertLevel, "minor") > 0

    private fun refreshAlertLevel() {
        val alertReport = getAlertReport()
        // A missing report and a report with no maximum level both become "unknown".
        val newAlertLevel: String = alertReport?.getMaxLevel() ?: "unknown"
        threadController.post { applyAlertLevel(newAlertLevel) }
    }

    private fun applyAlertLevel(newAlertLevel: String) {
        if (isDisposed) {
            return
        }
        // An unchanged level skips the redraw, so repeated refreshes with the same level cost
        // nothing.
        if (alertLevel == newAlertLevel) {
            return
        }
        alertLevel = newAlertLevel
        updateVisibility()
    }

    private fun onAlertRefresh() {
        refreshAlertLevel()
    }

    private fun onForecastChanged() {
        // Visibility is updated at once with the stored level, and the posted refresh may bring a
        // second update if the level has changed.
        Threads.getMainThread().post { refreshAlertOnThread() }
        updateVisibility()
    }

    private fun refreshAlertOnThread() {
        refreshAlertLevel()
    }

    private fun onAlertChanged(report: AlertReport) {
        refreshAlertLevel()
    }

    fun setBackgroundTransparent(value: Boolean) {
        backgroundTransparent = value
    }

    fun setAlertEnabled(value: Boolean) {
        if (alertEnabled == value) {
            return
        }
        alertEnabled = value
        updateVisibility()
    }

    fun setUnknownHidden(value: Boolean) {
        unknownHidden = value
    }

    private fun updateVisibility() {
        val landscapeInfo = getLandscapeModel().getLocationInfo()
        val alertReport = getAlertReport()
        // Only reports from the "gidromet" provider can be hidden here: always when the language
        // is "uk", otherwise only when the location is outside a gidromet region and the language
        // is not Russian.
        var hiddenByMetAlert = alertReport?.getProvider()?.getId() == "gidromet"
        if (hiddenByMetAlert) {
            hiddenByMetAlert = (!landscapeInfo.isGidrometRegion() && !Localization.isRussian()) || Localization.getLanguage() == "uk"
        }
        // Shown only if the alerts feature is on, a report exists, the provider rule allows it,
        // and then the unknown rule and alertEnabled both pass.
        isVisible = Features.isAlertsEnabled() && alertReport != null && !hiddenByMetAlert
        if (unknownHidden) {
            isVisible = isVisible && alertLevel != "unknown"
        }
        isVisible = isVisible && alertEnabled
        // With the button hidden, or a report with no items, the icon, skin and halos keep what an
        // earlier update set.
        if (!isVisible || alertReport == null) {
            return
        }
        if (alertReport.getItems().isEmpty()) {
            return
        }
        val iconId = alertReport.getIcon()
        var icon: Texture? = null
        if (iconId != null) {
            icon = UiAssets.getInstance().getIcons().findTexture(iconId.getId())
        }
        // A report without an icon id, or an id with no texture, is reported along with its item
        // count, and the info_outline icon is used instead.
        if (icon == null) {
            ErrorReporter.putString("iconId", iconId?.getId())
            ErrorReporter.putInt("alertReport.size", alertReport.getItems().size)
            ErrorReporter.report(IllegalStateException("icon missing"))
            icon = UiAssets.getInstance().getIcons().getTexture("info_outline")
        }
        setIcon(icon)
        val skin = getSkin() as ThemeSkin

        // Without an icon id, the halo and skin styling from an earlier update stays as it was.
        if (iconId == null) {
            return
        }

        // Base styling: the small halo is white at half alpha and shows only above "minor", the
        // large halo is hidden, and the skin fills with the theme's background color.
        smallHalo.setVisible(isMinorAlert())
        smallHalo.setAlpha(0.5f)
        smallHalo.setColor(0xffffff)
        largeHalo.setVisible(false)

        skin.setColorName("backgroundColor")
        // A transparent background sets fill alpha to 0 and drops the alpha name; otherwise the
        // theme's background alpha is used.
        if (backgroundTransparent) {
            skin.setAlphaName(null)
            skin.setFillAlpha(0f)
        } else {
            skin.setAlphaName("backgroundAlpha")
        }

        // For a severe level, "extreme" hides the small halo and fills the skin with a fixed color
        // at the theme alpha, while other severe levels tint the small halo that same color and
        // also show the large halo.
        if (alertLevel != "unknown" && AlertLevels.isSevere(alertLevel)) {
            if (alertLevel == "extreme") {
                smallHalo.setVisible(false)
                skin.setColorName(null)
                skin.setAlphaName("backgroundAlpha")
                skin.setFillColor(0xaf1900)
                skin.setFillAlpha(Float.NaN)
            } else {
                smallHalo.setColor(0xaf1900)
                largeHalo.setVisible(true)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val weather = getLandscapeModel().weather
        registeredWeather = weather
        // Only the weather-model subscriptions are posted; the forecast listener and the first
        // visibility pass happen at once.
        Threads.getMainThread().post { registerListeners(weather) }
        getForecastModel().onChange.add(forecastListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val weather = checkNotNull(registeredWeather)
        // Unregisters from the weather model captured on add, even if the landscape changed since.
        Threads.getMainThread().post { unregisterListeners(weather) }
        weather.forecast.onChange.remove(forecastListener)
    }

    override fun doTap() {
        Analytics.logEvent("landscape_button_action", null)
        tapAction()
    }

    override fun getStyleName(): String? = buttonStyle

    override fun setStyleName(buttonStyle: String?) {
        this.buttonStyle = buttonStyle
    }

    override fun doLayout() {
        super.doLayout()
        if (!smallHalo.isVisible()) {
            return
        }
        // The small halo's center sits one radius in from the top-right corner: width 48 and
        // radius 8 give x 40 and y 8. The large halo shares that center, and neither is placed
        // while hidden.
        smallHalo.setX(width - smallHalo.getRadius())
        smallHalo.setY(smallHalo.getRadius())
        if (!largeHalo.isVisible()) {
            return
        }
        largeHalo.setX(smallHalo.getX())
        largeHalo.setY(smallHalo.getY())
    }
}
