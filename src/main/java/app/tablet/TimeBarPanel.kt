package app.tablet

import appview.AppView
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.gl.ui.RsButton
import time.Moment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Beside the clock in the narrow layout: the day that the time bar shows ("Mon 12"). settings
 * fires when its text, and so its size, changes.
 */
class TimeBarPanel(view: AppView) : RsButton() {
    val settings = EventDispatcher<Event>()
    private val moment = view.getModel().getMomentModel().moment
    /**
     * UTC, so localTime's day prints with no shift by the device's time zone.
     */
    private val format = SimpleDateFormat("EEE d", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val momentListener: (Moment) -> Unit = { threadController.post { update() } }
    /**
     * Only stored here; nothing in this class reads it.
     */
    private var topLine = 0f

    init {
        name = "timeBarPanel"
    }

    fun setPanelHeight(value: Float) = setMinHeight(value)

    /** The y of the line the panel shares with the clock. */
    fun setTopLine(value: Float) {
        topLine = value
    }

    private fun update() {
        // A posted update can run after dispose; a disposed panel is left as it is.
        if (isDisposed) return
        setText(format.format(moment.localTime))
        // Fires on every update, even when the day text is the same.
        settings.dispatch(Event("change"))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(momentListener)
        // Refreshed on each stage add, as moment changes while off stage were not heard.
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
        super.doStageRemoved()
    }
}
