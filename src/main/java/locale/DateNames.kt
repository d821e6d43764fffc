package locale

import i18n.Localization
import java.text.DateFormatSymbols

/**
 * Names follow the app's current locale. Index 0 of the weekday arrays is unused.
 */
object DateNames {
    /** Index 1 (Sunday) .. 7, as Calendar.DAY_OF_WEEK. */
    fun weekdayNames(): Array<String> = DateFormatSymbols.getInstance(Localization.currentLocale()).weekdays

    /** The same, abbreviated ("Sun"), for narrow places such as the forecast's day tiles. */
    fun weekdayShortNames(): Array<String> = DateFormatSymbols.getInstance(Localization.currentLocale()).shortWeekdays

    /** Index 0 (January) .. 11. */
    fun monthNames(): Array<String> = DateFormatSymbols.getInstance(Localization.currentLocale()).months
}
