/*
 * Holds settings of the app shell in memory and copies them to and from a JSON map through
 * readJson and writeJson. The licence badge switch is neither read nor written, so it always stays
 * enabled.
 */
package yo.core.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.long
import yo.lib.mp.model.putNumber

/** Options of the app shell: last session, fullscreen, licence badge, test mode. */
object AppOptions : OptionsPart {
    private var lastSessionTime = 0L
    private var fullscreen = false
    private var testMode = false
    private val licenseBadge = Switch(true)

    class Switch(private var enabled: Boolean) {
        fun isEnabled() = enabled
    }

    /** When the previous session ended (ms), 0 when there was none. */
    fun getLastSessionTime() = lastSessionTime

    fun isFullscreen() = fullscreen

    fun getLicenseBadgeOption() = licenseBadge

    fun isTestMode() = testMode

    override fun readJson(o: JsonObject?) {
        lastSessionTime = o.long("lastSessionTime")
        // Missing keys take the default given here, false.
        fullscreen = JsonUtils.getBoolean(o, "fullscreen", false)
        testMode = JsonUtils.getBoolean(o, "testMode", false)
    }

    /**
     * Writes the same three keys that readJson reads, so writing and then reading restores these
     * fields.
     */
    override fun writeJson(m: MutableMap<String, JsonElement>) {
        m.putNumber("lastSessionTime", lastSessionTime)
        JsonUtils.putBoolean(m, "fullscreen", fullscreen)
        JsonUtils.putBoolean(m, "testMode", testMode)
    }
}
