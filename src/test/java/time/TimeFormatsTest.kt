/*
 * Checks TimeFormats' hour and AM/PM output in 12- and 24-hour modes, and the word order
 * Strings.formatDate uses for two locales.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TimeFormatsTest {
    @Test
    fun clockPartsAndDateOrder() {
        val t = 1709681400000L - 10 * 3600000L // 13:30 UTC
        assertEquals("1", TimeFormats(false).formatTime(t))
        assertEquals("PM", TimeFormats(false).formatAmPm(t))
        assertEquals("13", TimeFormats(true).formatTime(t))
        assertEquals("", TimeFormats(true).formatAmPm(t))
        // Thirteen hours earlier is 0:30, which the 12-hour clock shows as 12.
        assertEquals("12", TimeFormats(false).formatTime(t - 13 * 3600000L))
        assertEquals("Tuesday, March 5", Strings.formatDate("March", "Tuesday", "5", "en-US"))
        // In ru the day comes before the month, while in en-US it follows; the month and weekday
        // words are used as passed.
        assertEquals("вторник, 5 марта", Strings.formatDate("марта", "вторник", "5", "ru"))
    }
}
