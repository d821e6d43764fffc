/*
 * Keeps a ForecastPanel's moment in two-way sync with the app model's moment and shows the
 * free-license day limit on it. createView, reached through getOrCreateView, wires the listeners
 * and must run before getView is called; dispose removes them only when a view exists. Model
 * changes are copied into the panel with the initializing flag raised, so the panel's own change
 * event does not write back into the model or count as a user action. License changes are posted
 * to the stage's thread controller before the panel is updated.
 */
package app.tablet

import appview.AppView
import rs.core.event.EventListener
import forecast.ForecastPanel
import time.Moment
import yo.lib.mp.model.YoModel

class LicenseBadgeController(private val rootView: AppView) {
    private var view: ForecastPanel? = null

    /**
     * Starts true so that panel changes fired during setup are not pushed into the model;
     * createView clears it after the first assign.
     */
    private var initializing = true

    private val deltaListener: EventListener<Any?>
    init {
        deltaListener = object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                onDelta(event as Moment)
            }

            // Ignores the event value and rereads the model moment; raising the flag around assign
            // makes updateListener skip the echo.
            private fun onDelta(value: Moment) {
                initializing = true
                val delta = rootView.getModel().getMomentModel().moment
                getView().getMoment().assign(delta)
                initializing = false
            }

        }
    }

    private val updateListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onUpdate(event as Moment)
        }

        fun onUpdate(event: Moment) {
            // Only changes made on the panel itself reach the model; copies made by onDelta or
            // createView stop here.
            if (initializing) return
            rootView.getLandscape().getViewport().getInteraction().onUserAction()
            val delta = rootView.getModel().getMomentModel().moment
            delta.assign(getView().getMoment())

        }
    }

    private val licenseListener = { scheduleLicenseUpdate() }


    fun dispose() {
        if (view != null) {
            YoModel.licenseManager.onChange.remove(licenseListener)
            rootView.getModel().getMomentModel().moment.onChange.removeListener(deltaListener)
            getView().getMoment().onChange.removeListener(updateListener)
            getView().dispose()
        }
    }

    fun getView(): ForecastPanel {
        // Mirrors the exception a lateinit property throws, so callers must go through
        // getOrCreateView first.
        if (view == null) throw UninitializedPropertyAccessException("lateinit property view has not been initialized")
        return view!!
    }

    fun getOrCreateView(): ForecastPanel {
        if (view == null) {
            view = createView()
        }
        return getView()
    }

    private fun createView(): ForecastPanel {
        val scale = rootView.getStage().getUiManager().getScale()
        val model = rootView.getModel()
        val delta = model.getMomentModel().moment
        delta.onChange.addListener(deltaListener)
        this.view = ForecastPanel(rootView.getStage())
        getView().setInteractive(true)
        getView().setForecast(model.getMomentModel().weather.forecast)
        getView().getMoment().onChange.addListener(updateListener)
        getView().getMoment().assign(model.getMomentModel().moment)
        // Padding scales with the UI, for example a scale of 1.5 gives 30.
        getView().padding = (20 * scale).toInt()
        initializing = false
        updateLicenseDays()
        YoModel.licenseManager.onChange.add(licenseListener)
        return getView()
    }

    private fun updateLicenseDays() {
        val license = YoModel.licenseManager
        // Non-free licenses pass -1 instead of a day count.
        val value = if (license.isFree()) license.getLimitedDaysCount() else -1
        getView().setLimitedDaysCount(value)
    }

    private fun scheduleLicenseUpdate() {
        // Drops the update once rootView is disposed; otherwise the panel refresh runs later on
        // the stage's thread controller.
        if (rootView.isDisposed()) return
        rootView.getStage().getThreadController().post { updateLicenseDays() }
    }
}
