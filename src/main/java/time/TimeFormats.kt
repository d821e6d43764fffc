package time

import appcore.ContextHolder
import rs.core.event.Signal
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** The 12/24-hour clock: the device's setting, or the locale's short time pattern without a context. */
class TimeFormats(private val is24: Boolean) {
    fun is24Hour(): Boolean = is24

    /** The hour only ("09" in 24-hour mode, "9" in 12-hour mode). */
    fun formatTime(ms: Long): String {
        val h = TimeUtil.getHour(ms)
        // 12-hour mapping: 0 gives 12, 12 gives 12 and 13 gives 1. The hour comes from UTC fields,
        // so pass local ms.
        return if (is24) Strings.padTwoDigits(h) else ((h + 11) % 12 + 1).toString()
    }

    /** "AM"/"PM", or "" in 24-hour mode. */
    fun formatAmPm(ms: Long): String = if (is24) "" else if (TimeUtil.getHour(ms) < 12) "AM" else "PM"

    companion object {
        /** Fired by TimeService when the 12/24-hour setting changes. */
        val onChange = Signal()

        fun getCurrent(): TimeFormats {
            // Without a set context this throws UninitializedPropertyAccessException. The fallback
            // treats a short time pattern containing 'H' as 24-hour.
            val is24 = try {
                android.text.format.DateFormat.is24HourFormat(ContextHolder.context)
            } catch (e: UninitializedPropertyAccessException) {
                (DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat).toPattern().contains('H')
            }
            return TimeFormats(is24)
        }
    }
}
