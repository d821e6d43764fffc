package i18n

import android.text.TextUtils
import android.view.View
import rs.core.event.Signal
import java.util.Locale

/**
 * UI text for an English key in the current language (Locale.getDefault()). No tables ship yet,
 * so a key stands for itself, and a bracketed context key "[X]" gives X.
 */
object Localization {
    /**
     * Only the language code is checked, so every regional variant of these languages also counts
     * as long.
     */
    private val longLanguages = setOf("de", "ru", "uk", "fr", "es", "it", "pt", "pl", "nl", "fi", "hu", "el")

    val onLocaleChange = Signal()

    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(currentLocale()) == View.LAYOUT_DIRECTION_RTL

    /** The language's labels run long. */
    val longTexts: Boolean
        get() = getLanguage() in longLanguages

    /**
     * Only a bracketed key longer than two characters is unwrapped: "[X]" gives "X", while "[]"
     * comes back as it is.
     */
    fun translate(key: String): String =
        if (key.length > 2 && key.startsWith("[") && key.endsWith("]")) key.substring(1, key.length - 1) else key

    /** translate(key) with {0}, {1}… replaced by args. */
    fun format(key: String, vararg args: Any?): String =
        args.foldIndexed(translate(key)) { i, s, a -> s.replace("{$i}", a.toString()) }

    /**
     * Only exactly 1 takes the singular; 0 and negative counts read as "0 days" or "-2 days".
     */
    fun formatDuration(days: Int): String = format(if (days == 1) "{0} day" else "{0} days", days)

    fun currentLocale(): Locale = Locale.getDefault()

    /** BCP-47. */
    fun localeTag(l: Locale): String = l.toLanguageTag()

    fun getLanguage(): String = currentLocale().language

    fun isRussian(): Boolean = getLanguage() == "ru"
}

fun translate(key: String) = Localization.translate(key)
