/*
 * Shows an icon button that opens the weather report, visible only for the home location, outside
 * layout versions 2 and 3, when the feature is enabled, and on small screens only in portrait.
 * Location and options listeners are attached on the main thread once the button joins a stage and
 * detached after it leaves. updateVisibility computes a pending answer and posts a commit, which
 * copies that answer into the committed value and applies it together with the orientation check.
 */
package app.tablet

import diagnostics.Analytics
import device.DeviceInfo
import features.Features
import appview.AppView
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import platform.Threads
import assets.UiAssets
import yo.core.options.Options
import yo.lib.mp.model.YoModel

class WeatherReportButton(private val view: AppView): RsButton() {
    /**
     * The committed value that applyVisibility uses; shouldBeVisible holds the pending answer
     * until the posted commit runs.
     */
    private var visible = false
    private var shouldBeVisible = false
    private val locationListener = EventListener<DeltaEvent> { e ->
        updateVisibility()
    }
    private val optionsListener = EventListener<Any?> {
        updateVisibility()
    }

    init {
        setInteractive(true)
        setIcon(UiAssets.getInstance().getIcons().getTexture("report_weather"))
        setSkinClass(view.getTheme().getDefaultButtonSkinClass())
    }

    /**
     * Orientation does not change eligibility, so only the portrait check is re-applied.
     */
    private fun onOrientationChange(value: Any?) {
        applyVisibility()
    }

    private fun reportWeatherAction() {
        Analytics.logEvent("ugc_weather_button_action", null)
        Options.markFeatureUsed("reportWeatherButton")
        view.getController().openWeatherReport()
    }

    private fun attachListeners() {
        // The attach is posted, so it may run after the button has been disposed.
        if (isDisposed) return
        updateVisibility()
        YoModel.locationManager.onChange.addListener(locationListener)
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun detachListeners() {
        YoModel.locationManager.onChange.removeListener(locationListener)
        YoModel.options.onChange.removeListener(optionsListener)
    }

    private fun updateVisibility() {
        Threads.getMainThread().checkThread()
        val locationId = YoModel.locationManager.getSelectedId()
        val isHomeLocation = locationId == "#home"
        // Offered only for the home location and not in layout versions 2 and 3
        shouldBeVisible = view.getLayoutVersion() != 3 && view.getLayoutVersion() != 2 && Features.isReportWeatherEnabled() && isHomeLocation
        threadController.post {
            commitVisibility()
        }
    }

    private fun commitVisibility() {
        // The commit is posted, so the button may already be disposed when it runs.
        if (isDisposed) return
        visible = shouldBeVisible
        applyVisibility()
    }

    private fun applyVisibility() {
        // On a small screen in landscape the button stays hidden even when visible is true.
        setVisible(visible && (!DeviceInfo.isSmallScreen() || requireStage().isPortrait()))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Threads.getMainThread().post {
            attachListeners()
        }
        val orientationSignal = requireStage().getOrientationSignal()
        orientationSignal.add(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val orientationSignal = requireStage().getOrientationSignal()
        orientationSignal.remove(::onOrientationChange)
        Threads.getMainThread().post {
            detachListeners()
        }
    }

    /**
     * The tap is posted to the main thread before the analytics event is logged and the report is
     * opened.
     */
    override fun doTap() {
        Threads.getMainThread().post {
            reportWeatherAction()
        }
    }

    private var styleName: String = "round-button"

    override fun getStyleName(): String {
        return styleName
    }

    override fun setStyleName(value: String) {
        styleName = value
    }
}
