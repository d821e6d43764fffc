package time

import rs.core.event.Signal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Calendar maths on ms, in UTC: the app's local times are UTC-shifted ms. */
object TimeUtil {
    private const val DAY = 86400000L

    /** Fired by TimeService when the date changes. */
    val dayEvent = Signal()

    fun now(): Long = System.currentTimeMillis()

    /** Stored timestamps default to 0 (or -1). */
    fun isUnset(ts: Long): Boolean = ts <= 0

    fun format(ms: Long): String = formatUtc("yyyy-MM-dd HH:mm:ss", ms)

    fun toDateString(ms: Long): String = formatUtc("yyyy-MM-dd", ms)

    private fun formatUtc(pattern: String, ms: Long): String =
        SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    private fun field(ms: Long, f: Int): Int = CalendarFactory.create().apply { timeInMillis = ms }.get(f)

    fun dayOfYear(ms: Long): Int = field(ms, Calendar.DAY_OF_YEAR)

    /** 0-based. */
    fun getMonth(ms: Long): Int = field(ms, Calendar.MONTH)

    fun getDayOfMonth(ms: Long): Int = field(ms, Calendar.DAY_OF_MONTH)

    /** Calendar.DAY_OF_WEEK, 1 (Sunday) .. 7. */
    fun getDayOfWeek(ms: Long): Int = field(ms, Calendar.DAY_OF_WEEK)

    fun getHour(ms: Long): Int = field(ms, Calendar.HOUR_OF_DAY)

    /** Calendar days from b's date to a's date (a - b). */
    fun deltaDays(a: Long, b: Long): Long = Math.floorDiv(a, DAY) - Math.floorDiv(b, DAY)

    /** Comparator sign of a and b; without the year only the position in the year counts. */
    fun compare(a: Long, b: Long, withYear: Boolean): Int {
        // Without the year, ties on month and day fall back to the time of day; Feb 29 sorts
        // between Feb 28 and Mar 1.
        if (withYear) return a.compareTo(b)
        val ca = CalendarFactory.create().apply { timeInMillis = a }
        val cb = CalendarFactory.create().apply { timeInMillis = b }
        val m = ca.get(Calendar.MONTH).compareTo(cb.get(Calendar.MONTH))
        if (m != 0) return m
        val d = ca.get(Calendar.DAY_OF_MONTH).compareTo(cb.get(Calendar.DAY_OF_MONTH))
        // floorMod gives a time of day in 0 until DAY even for negative ms.
        return if (d != 0) d else Math.floorMod(a, DAY).compareTo(Math.floorMod(b, DAY))
    }

    /** utcMs shifted by a zone offset in hours. */
    fun toLocalTime(utcMs: Long, timeZone: Float): Long = utcMs + (timeZone * 3600000L).toLong()

    /** Days of the year before month (1-based), leap-aware. */
    fun daysBeforeMonth(month: Int, year: Int): Int {
        val c = CalendarFactory.create()
        // clear() drops the current time, so DAY_OF_YEAR depends only on the date set.
        c.clear()
        // Calendar months are 0-based. Example: month 3 of a leap year gives 31 + 29 = 60.
        c.set(year, month - 1, 1)
        return c.get(Calendar.DAY_OF_YEAR) - 1
    }
}
