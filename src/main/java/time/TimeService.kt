/*
 * Keeps a minute clock that starts lazily: the first events() call arms a one-shot Timer for the
 * next whole minute. Each tick dispatches events, fires TimeUtil.dayEvent when the local date
 * string changes and TimeFormats.onChange when the 12/24-hour setting flips, then re-arms.
 */
package time

import rs.core.event.Signal
import java.util.TimeZone

/** Minute and date changes; the minute timer runs once anything asks for the events. */
class TimeService private constructor() {
    private val events = Signal()
    private var timer: Timer? = null
    private var lastDate = ""
    private var last24 = false

    fun events(): Signal {
        if (timer == null) start()
        return events
    }

    private fun start() {
        lastDate = localDate()
        last24 = formatter().is24Hour()
        val t = Timer(msToNextMinute(), 1)
        timer = t
        t.onTick.add { _: Timer ->
            events.dispatch()
            val date = localDate()
            if (date != lastDate) {
                lastDate = date
                TimeUtil.dayEvent.dispatch()
            }
            val is24 = formatter().is24Hour()
            if (is24 != last24) {
                last24 = is24
                TimeFormats.onChange.dispatch()
            }
            // With one repeat, the timer stopped itself before this dispatch, so start() here runs
            // again with the new delay.
            t.setDelay(msToNextMinute())
            t.start()
        }
        t.start()
    }

    /**
     * E.g. at 12:00:45.500 the remainder is 45500, so 14500 ms remain; exactly on a minute it
     * gives 60000, never 0.
     */
    private fun msToNextMinute(): Long = 60000L - TimeUtil.now() % 60000L

    private fun localDate(): String {
        val now = TimeUtil.now()
        return TimeUtil.toDateString(now + TimeZone.getDefault().getOffset(now))
    }

    companion object {
        val instance = TimeService()

        fun formatter(): TimeFormats = TimeFormats.getCurrent()
    }
}
