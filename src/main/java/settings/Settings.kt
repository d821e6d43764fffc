package settings

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher
import yo.core.options.OptionsPart

/** App settings: a forced region (dev builds) and the alternative font; saved with the options. */
class Settings : OptionsPart {
    /** A region forced in dev builds ("russia"), null for none. */
    var region: String? = null
        private set
    private var altFont = false

    fun useAltFont() = altFont

    override fun readJson(o: JsonObject?) {
        // Missing keys reset the values: region to null and altFont to false.
        region = JsonUtils.getString(o, "region")
        altFont = JsonUtils.getBoolean(o, "altFont", false)
        // This dispatches on every read, even when nothing changed.
        onChange.dispatch(this)
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putString(m, "region", region)
        JsonUtils.putBoolean(m, "altFont", altFont)
    }

    companion object {
        val instance = Settings()
        /**
         * This is one dispatcher for all instances, not per instance.
         */
        val onChange = EventDispatcher<Any?>()
    }
}
