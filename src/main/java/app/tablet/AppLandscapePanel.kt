/*
 * Expands or collapses a landscape panel according to whether the alerts feature is on. After
 * stage add it subscribes, on the main thread, to forecast changes and alert-preference changes.
 * Each such event reads the feature flag and posts setActive to the view's thread controller.
 * setActive changes collapsed and refreshes the panel only when the flag flips, and removal posts
 * the matching unsubscribe.
 */
package app.tablet

import appview.AppView
import platform.Threads
import app.pulse.LandscapePanel
import alerts.AlertSettings
import features.Features
import rs.core.event.Event

class AppLandscapePanel(screen: LandscapeView) : LandscapePanel(screen.landscapeNest) {
    private var view: AppView = screen.view
    private var panelStyleName = "AppLandscapePanel"
    val editor = PanelEditor()
    /**
     * Starts true, so the panel stays expanded until a check returns false.
     */
    private var active = true
    private val weatherRefreshListener: (Event) -> Unit = { onWeatherRefresh() }
    private val alertRefreshListener: () -> Unit = { onAlertRefresh() }

    private fun subscribeEvents() {
        view.getScreenController().onWeatherRefresh.add(weatherRefreshListener)
        view.getScreenController().onAlertRefresh.add(alertRefreshListener)
        // Checks once on subscribing, so the panel reflects the flag before any event arrives.
        refreshActive()
    }

    private fun unsubscribeEvents() {
        view.getScreenController().onWeatherRefresh.remove(weatherRefreshListener)
        view.getScreenController().onAlertRefresh.remove(alertRefreshListener)
    }

    private fun refreshActive() {
        // The flag is read where the event arrives, and the result is applied on the thread
        // controller.
        val hasEnabledAlerts = view.getScreenController().hasEnabledAlerts()
        view.getScreenController().getThreadController().post { applyActive(hasEnabledAlerts) }
    }

    private fun applyActive(hasEnabledAlerts: Boolean) {
        setActive(hasEnabledAlerts)
    }

    private fun onWeatherRefresh() {
        refreshActive()
    }

    private fun onAlertRefresh() {
        refreshActive()
    }

    private fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        applyVisibility()
    }

    private fun applyVisibility() {
        collapsed = !active
        refreshPanel()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Threads.getMainThread().post { subscribeEvents() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Threads.getMainThread().post { unsubscribeEvents() }
    }

    override fun getStyleName(): String = panelStyleName

    /**
     * A new AlertState is made on every call; it holds only the view, so each getter reads the
     * view's current model.
     */
    private fun AppView.getScreenController() = AlertState(this)

    /** The screen's alert state: its forecast changes, alert preference edits, and alerts to show. */
    private class AlertState(private val view: AppView) {
        // Read on every access, so the event sources follow whichever model the view's context
        // holds at that moment.
        private val weather get() = view.getContext().model.weather
        val onWeatherRefresh get() = weather.forecast.onChange
        val onAlertRefresh get() = AlertSettings.getPreferences().onChange

        /** Alerts are switched on; whether one is out now does not matter. */
        fun hasEnabledAlerts() = Features.isAlertsEnabled()

        fun getThreadController() = view.getThreadController()
    }

    /** The panel's editor; back closes it before the window is left. */
    class PanelEditor {
        /**
         * Starts closed; open and close only set this flag.
         */
        private var open = false

        fun isOpen(): Boolean = open

        fun open() {
            open = true
        }

        fun close() {
            open = false
        }
    }

    companion object {
    }
}
