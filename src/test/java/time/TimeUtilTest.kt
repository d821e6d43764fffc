/*
 * Checks TimeUtil's UTC calendar fields, its day differences and its comparisons against one fixed
 * instant, then Moment's local time and assign.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUtilTest {
    // 2024-03-05T23:30:00Z, a Tuesday of a leap year
    private val t = 1709681400000L

    @Test
    fun utcCalendarFields() {
        assertEquals("2024-03-05 23:30:00", TimeUtil.format(t))
        // 65 = 31 + 29 + 5 in a leap year; getMonth counts from 0, and getDayOfWeek gives 3 for a
        // Tuesday, counting Sunday as 1.
        assertEquals(65, TimeUtil.dayOfYear(t))
        assertEquals(2, TimeUtil.getMonth(t))
        assertEquals(5, TimeUtil.getDayOfMonth(t))
        assertEquals(3, TimeUtil.getDayOfWeek(t))
        assertEquals(23, TimeUtil.getHour(t))
        // daysBeforeMonth takes 3 for March: 31 + 29 = 60 in a leap year, or 59 in a common year.
        assertEquals(60, TimeUtil.daysBeforeMonth(3, 2024))
        assertEquals(59, TimeUtil.daysBeforeMonth(3, 2013))
    }

    @Test
    fun dayDifferencesAndComparisons() {
        val hour = 3600000L
        // deltaDays counts calendar-day boundaries: one hour later crosses midnight, while 23
        // hours earlier stays on the same day.
        assertEquals(1L, TimeUtil.deltaDays(t + hour, t))
        assertEquals(-1L, TimeUtil.deltaDays(t, t + hour))
        assertEquals(0L, TimeUtil.deltaDays(t, t - 23 * hour))
        // without the year, 2013-03-01 is after 2024-02-10
        val mar2013 = 1362096000000L
        assertTrue(TimeUtil.compare(mar2013, t - 24 * 24 * hour, false) > 0)
        assertTrue(TimeUtil.compare(mar2013, t - 24 * 24 * hour, true) < 0)
        assertTrue(TimeUtil.isUnset(0) && TimeUtil.isUnset(-1) && !TimeUtil.isUnset(t))
    }

    @Test
    fun momentLocalTimeAndAssign() {
        val m = Moment(t, 3f, true)
        // An offset of 3 hours moves 23:30 past midnight, onto day 66.
        assertEquals(66, TimeUtil.dayOfYear(m.localTime))
        val view = Moment()
        val seen = ArrayList<Long>()
        view.onChange.add { mo: Moment -> seen.add(mo.localTime) }
        view.assign(Moment(t, -1.5f, false))
        // assign fires onChange once, with the local time shifted by -1.5 × 3600000 = -5400000 ms,
        // and it copies isLive.
        assertEquals(listOf(t - 5400000L), seen)
        assertEquals(false, view.isLive)
    }
}
