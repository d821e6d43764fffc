/*
 * Checks the Localization fallbacks. An untranslated key returns itself, a key in square brackets
 * returns its inner text, and empty brackets come back unchanged. format fills numbered
 * placeholders inside a bracketed key, and formatDuration picks "day" or "days" by count.
 */
package i18n

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizationTest {
    @Test
    fun keysFallBackToThemselvesAndContextKeysToTheirText() {
        assertEquals("Save", Localization.translate("Save"))
        assertEquals("Landscape action", translate("[Landscape action]"))
        assertEquals("[]", Localization.translate("[]"))
        assertEquals("Sky of Paris, 3", Localization.format("[Sky of {0}, {1}]", "Paris", 3))
        assertEquals("3 days", Localization.formatDuration(3))
        assertEquals("1 day", Localization.formatDuration(1))
    }
}
