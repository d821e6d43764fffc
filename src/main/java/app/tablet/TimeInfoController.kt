/*
 * Binds a TimeBar to the app model's moment and keeps its hour count, minimum fill hours and
 * license day limit current. createView, reached through getOrCreateView, builds the bar, copies
 * the model moment into it and registers listeners on the landscape context, the model moment, the
 * license manager and the options; dispose detaches them. Model moment changes are copied into the
 * bar with syncListener briefly removed, so the copy is not sent back, while changes made on the
 * bar set the model's instant moment and count as a user action. License and option events must
 * arrive on the main thread and are then posted to rootView's thread controller.
 */
package app.tablet

import appview.AppView
import landscape.LandscapeContextDelta
import platform.Threads
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import time.Moment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import timebar.TimeBar

class TimeInfoController(private val rootView: AppView) {
    private var view: TimeBar? = null

    private val licenseListener = { scheduleLicenseUpdate() }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Fails unless the options event arrives on the main thread; the update itself is
            // deferred through rootView's thread controller.
            Threads.getMainThread().checkThread()
            rootView.getThreadController().post { applyMinHours() }
        }

    }
    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onDelta(event as DeltaEvent)
        }

        private fun onDelta(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            // The hour count is recomputed only when the whole context or its location changed.
            if (delta.all || delta.location) {
                applyFillHours()
            }
        }

    }

    private val momentListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onMoment(event as Moment)
        }

        fun onMoment(event: Moment) {
            // Detaching around assign stops the copy from firing onSync and writing the same
            // moment back to the model.
            getView().getMoment().onChange.removeListener(syncListener)
            val model = rootView.getModel()
            getView().getMoment().assign(model.getMomentModel().moment)
            getView().getMoment().onChange.addListener(syncListener)
        }

    }

    private val syncListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onSync(event as Moment)
        }

        fun onSync(event: Moment) {
            // Every edit made on the bar registers as a user action before the model's instant
            // moment is set.
            rootView.getLandscape().getViewport().getInteraction().onUserAction()
            val moment = getView().getMoment()
            rootView.getModel().getMomentController().setInstantMoment(moment)
        }

    }

    fun dispose() {
        // The license listener is removed even if no view was created; the other listeners exist
        // only after createView.
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (view != null) {
            getView().getMoment().onChange.removeListener(syncListener)
            rootView.getModel().getMomentModel().moment.onChange.removeListener(momentListener)
            rootView.getLandscape().context.onChange.removeListener(landscapeListener)
            YoModel.options.onChange.removeListener(optionsListener)
        }
    }

    fun getView(): TimeBar {
        if (view == null) throw UninitializedPropertyAccessException("lateinit property view has not been initialized")
        return view!!
    }

    fun getOrCreateView(): TimeBar {
        if (view == null) {
            view = createView()
        }
        return getView()
    }

    private fun createView(): TimeBar {
        val viewController = rootView.getModel()
        // The field is set before any listener attaches, because getView throws while it is null.
        view = TimeBar(rootView.getStage(), viewController.getMomentModel())
        rootView.getLandscape().context.onChange.addListener(landscapeListener)
        val delta = viewController.getMomentModel().moment
        delta.onChange.addListener(momentListener)
        // This local shadows the nullable field and refers to the same TimeBar.
        val view = getView()
        view.getMoment().assign(viewController.getMomentModel().moment)
        view.getMoment().onChange.addListener(syncListener)
        updateFillHours()
        updateLicenseDays()
        YoModel.licenseManager.onChange.add(licenseListener)
        updateMinHours()
        YoModel.options.onChange.addListener(optionsListener)
        return getView()
    }

    private fun updateLicenseDays() {
        val license = YoModel.licenseManager
        // Non-free licenses pass -1 instead of a day count.
        val value = if (license.isFree()) license.getLimitedDaysCount() else -1
        getView().setLimitedDaysCount(value)
    }

    private fun scheduleLicenseUpdate() {
        Threads.getMainThread().checkThread()
        rootView.getThreadController().post { updateLicenseDays() }
    }

    private fun updateMinHours() {
        // Reread from DebugOptions on each options change.
        getView().setMinHoursToFillScreen(DebugOptions.minHoursToFillScreen)
    }

    private fun applyMinHours() {
        updateMinHours()
    }

    private fun updateFillHours() {
        val info = rootView.getLandscape().context.info
        getView().setHourCount(info.getHourCount())
    }

    private fun applyFillHours() {
        updateFillHours()
    }
}
