/*
 * Holds five developer switches as one OptionsPart. readJson fills them from the options section,
 * and writeJson writes each one back under the same key. Every setter is private or absent, so
 * inside this object only readJson changes them.
 */
package yo.lib.mp.model.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsPart
import yo.lib.mp.model.int
import yo.lib.mp.model.putNumber

/** Developer switches; all off by default. */
object DebugOptions : OptionsPart {
    /** Forecast hours that the time bar must fill (0 = the view's own default). */
    var minHoursToFillScreen = 0
        private set
    private var splashAdsDisabled = false
    private var landscapesLockingDisabled = false
    private var visibilityVisible = false
    private var nanoMonitorVisible = false

    fun isSplashAdsDisabled() = splashAdsDisabled

    fun isLandscapesLockingDisabled() = landscapesLockingDisabled

    fun isVisibilityVisible() = visibilityVisible

    fun isNanoMonitorVisible() = nanoMonitorVisible

    /**
     * Each boolean passes false as its default, the same value as its field initialiser, so
     * reading and starting fresh agree on what "off" means.
     */
    override fun readJson(o: JsonObject?) {
        minHoursToFillScreen = o.int("minHoursToFillScreen")
        splashAdsDisabled = JsonUtils.getBoolean(o, "splashAdsDisabled", false)
        landscapesLockingDisabled = JsonUtils.getBoolean(o, "landscapesLockingDisabled", false)
        visibilityVisible = JsonUtils.getBoolean(o, "visibilityVisible", false)
        nanoMonitorVisible = JsonUtils.getBoolean(o, "nanoMonitorVisible", false)
    }

    /**
     * Every switch is written, including those that are off, under the key readJson reads it from,
     * so a save followed by a load gives back the same values.
     */
    override fun writeJson(m: MutableMap<String, JsonElement>) {
        m.putNumber("minHoursToFillScreen", minHoursToFillScreen)
        JsonUtils.putBoolean(m, "splashAdsDisabled", splashAdsDisabled)
        JsonUtils.putBoolean(m, "landscapesLockingDisabled", landscapesLockingDisabled)
        JsonUtils.putBoolean(m, "visibilityVisible", visibilityVisible)
        JsonUtils.putBoolean(m, "nanoMonitorVisible", nanoMonitorVisible)
    }
}
