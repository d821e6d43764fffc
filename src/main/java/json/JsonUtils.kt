/*
 * Reads and writes kotlinx.serialization JSON trees without throwing, and adds one org.json
 * reader. The getters give null, NaN or the caller's default when the object is null, the key is
 * absent or the value is of another kind.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import org.json.JSONObject

object JsonUtils {
    /** The object in text, or null when it is malformed or not an object. */
    fun parse(text: String): JsonObject? = try {
        // A valid document that is an array or a primitive also gives null through the safe cast.
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * A nested object or array under k is not a primitive, so it reads as missing.
     */
    private fun primitive(o: JsonObject?, k: String) = o?.get(k) as? JsonPrimitive

    fun getString(o: JsonObject?, k: String): String? = primitive(o, k)?.contentOrNull

    /**
     * A quoted number such as "2.5" also reads as 2.5, because floatOrNull parses the primitive's
     * content.
     */
    fun getFloat(o: JsonObject?, k: String): Float = primitive(o, k)?.floatOrNull ?: Float.NaN

    fun getBoolean(o: JsonObject?, k: String, default: Boolean): Boolean = primitive(o, k)?.booleanOrNull ?: default

    fun getObject(o: JsonObject?, k: String): JsonObject? = o?.get(k) as? JsonObject

    fun getArray(o: JsonObject?, k: String): JsonArray? = o?.get(k) as? JsonArray

    /** null writes JsonNull. */
    fun putString(m: MutableMap<String, JsonElement>, k: String, v: String?) {
        m[k] = if (v == null) JsonNull else JsonPrimitive(v)
    }

    fun putBoolean(m: MutableMap<String, JsonElement>, k: String, v: Boolean) {
        m[k] = JsonPrimitive(v)
    }

    fun putFloat(m: MutableMap<String, JsonElement>, k: String, v: Float) {
        m[k] = JsonPrimitive(v)
    }

    /** null when the key is missing. */
    fun getString(o: JSONObject, k: String): String? = if (o.has(k) && !o.isNull(k)) o.getString(k) else null
}
