/*
 * Keeps general options and one-time flags in memory, loaded by readJson and written by writeJson
 * under matching keys. The three setters change a flag and call Options.save at once. The other
 * private-set fields change only in readJson. recentLandscapes is a live list handed to callers,
 * so their edits reach storage only with a later save. The developerMode flag is a public var in a
 * nested object and is stored with the rest.
 */
package yo.core.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.int
import yo.lib.mp.model.putNumber
import yo.lib.mp.model.putStrings
import yo.lib.mp.model.strings

/** General user options and one-time migration flags. Setters save at once. */
object GeneralOptions : OptionsPart {
    var isHudAlwaysOn = false
        private set
    var isChromeless = false
        private set
    /** The app version of the previous run (0 on a fresh install). */
    var previousVersion = 0
        private set
    private var keepScreenOn = false
    private var freeAppWarningEnabled = true
    /**
     * Set to true by the welcome page when a landscape is chosen or skipped, and by landscape
     * selection.
     */
    private var landscapeChosen = false
    private var digestsDiscarded = false
    private var regionsUpgraded = false
    private val recentLandscapes = ArrayList<String>()

    object developerMode {
        var isEnabled = false
    }

    fun isKeepScreenOn() = keepScreenOn

    fun isFreeAppWarningEnabled() = freeAppWarningEnabled

    fun isLandscapeChosen() = landscapeChosen

    fun setLandscapeChosen(value: Boolean) {
        landscapeChosen = value
        // Saving at once keeps the flag even if the app stops before any other save.
        Options.save()
    }

    /** Callers add to the list; it is saved with the next save(). */
    fun getRecentLandscapes(): MutableList<String> = recentLandscapes

    fun isDigestsDiscarded() = digestsDiscarded

    fun setDigestsDiscarded(value: Boolean) {
        digestsDiscarded = value
        Options.save()
    }

    fun isRegionsUpgraded() = regionsUpgraded

    fun setRegionsUpgraded(value: Boolean) {
        regionsUpgraded = value
        Options.save()
    }

    override fun readJson(o: JsonObject?) {
        isHudAlwaysOn = JsonUtils.getBoolean(o, "hudAlwaysOn", false)
        isChromeless = JsonUtils.getBoolean(o, "chromeless", false)
        previousVersion = o.int("previousVersion")
        keepScreenOn = JsonUtils.getBoolean(o, "keepScreenOn", false)
        // This flag defaults to true when absent, unlike the others, so the warning stays on until
        // it is turned off.
        freeAppWarningEnabled = JsonUtils.getBoolean(o, "freeAppWarning", true)
        landscapeChosen = JsonUtils.getBoolean(o, "landscapeChosen", false)
        digestsDiscarded = JsonUtils.getBoolean(o, "digestsDiscarded", false)
        regionsUpgraded = JsonUtils.getBoolean(o, "regionsUpgraded", false)
        developerMode.isEnabled = JsonUtils.getBoolean(o, "developerMode", false)
        // The list is cleared first so a second readJson replaces the entries instead of adding to
        // them.
        recentLandscapes.clear()
        recentLandscapes.addAll(o.strings("recentLandscapes"))
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(m, "hudAlwaysOn", isHudAlwaysOn)
        JsonUtils.putBoolean(m, "chromeless", isChromeless)
        m.putNumber("previousVersion", previousVersion)
        JsonUtils.putBoolean(m, "keepScreenOn", keepScreenOn)
        JsonUtils.putBoolean(m, "freeAppWarning", freeAppWarningEnabled)
        JsonUtils.putBoolean(m, "landscapeChosen", landscapeChosen)
        JsonUtils.putBoolean(m, "digestsDiscarded", digestsDiscarded)
        JsonUtils.putBoolean(m, "regionsUpgraded", regionsUpgraded)
        JsonUtils.putBoolean(m, "developerMode", developerMode.isEnabled)
        // The list is written as it stands, including any entries callers added since the last
        // save.
        m.putStrings("recentLandscapes", recentLandscapes)
    }
}
