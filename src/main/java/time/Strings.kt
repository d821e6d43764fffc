/*
 * Text helpers: two-digit padding, and a date assembled from parts the caller has already put into
 * words.
 */
package time

import java.util.Locale

object Strings {
    fun padTwoDigits(n: Int): String = n.toString().padStart(2, '0')

    /** Weekday, month and day in the language's order, e.g. "Monday, March 5". */
    fun formatDate(month: String, weekday: String, day: String, languageTag: String): String {
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.forLanguageTag(languageTag), "EEEEMMMMd")
        // Quoted literals in the locale's pattern keep only their inner text, and each run of
        // weekday, month or day letters becomes the whole given string, so "EEEE" and "E" both
        // become weekday.
        return Regex("'([^']*)'|E+|c+|M+|L+|d+").replace(pattern) {
            when (it.value[0]) {
                '\'' -> it.groupValues[1]
                'E', 'c' -> weekday
                'M', 'L' -> month
                else -> day
            }
        }
    }
}
