/*
 * Gives a new Calendar in UTC, so its fields read the app's UTC-shifted ms directly.
 */
package time

import java.util.Calendar
import java.util.TimeZone

object CalendarFactory {
    fun create(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
}
