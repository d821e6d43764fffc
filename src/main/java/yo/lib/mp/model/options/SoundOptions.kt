/*
 * Keeps the sound volume as one OptionsPart. Its setter is private, so only readJson changes it,
 * and a NaN read there becomes the initial 1.
 */
package yo.lib.mp.model.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsPart

/** Sound volume, 0..1. */
object SoundOptions : OptionsPart {
    var volume = 1f
        private set

    override fun readJson(o: JsonObject?) {
        volume = JsonUtils.getFloat(o, "volume").takeUnless { it.isNaN() } ?: 1f
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putFloat(m, "volume", volume)
    }
}
