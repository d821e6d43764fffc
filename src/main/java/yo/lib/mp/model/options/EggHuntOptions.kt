package yo.lib.mp.model.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsPart

/** The egg hunt's saved state, as the JSON text EggHuntModel reads. */
object EggHuntOptions : OptionsPart {
    /**
     * Text, not parsed here. EggHuntModel reads it.
     */
    var jsonString: String? = null

    override fun readJson(o: JsonObject?) {
        jsonString = JsonUtils.getString(o, "json")
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putString(m, "json", jsonString)
    }
}
