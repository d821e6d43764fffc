package time

import rs.core.event.EventDispatcher

/** The time a view shows: now (live, the clock ticking) or one picked by the user. */
class Moment(var time: Long = TimeUtil.now(), var timeZone: Float = 0f, var isLive: Boolean = true) {
    val onChange = EventDispatcher<Moment>()

    /** time shifted by the zone (UTC-shifted ms). */
    val localTime: Long
        get() = TimeUtil.toLocalTime(time, timeZone)

    fun assign(other: Moment) {
        time = other.time
        timeZone = other.timeZone
        isLive = other.isLive
        // Dispatches after all three fields are set, and does so even when nothing changed.
        onChange.dispatch(this)
    }
}
