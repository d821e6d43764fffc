/*
 * Stores named JSON objects as name.json files in the app's files folder. It also adds helpers
 * that read numbers and string lists from a possibly null JsonObject with defaults, and that put
 * them into a map being built for writing.
 */
package yo.lib.mp.model

import appcore.ContextHolder
import java.io.File
import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The model's JSON files in the app's files folder (options, locations, landscape infos). */
object ModelFiles {
    private fun file(name: String) = File(ContextHolder.context.filesDir, "$name.json")

    /** The stored object, or null when the file is missing or malformed. */
    fun read(name: String): JsonObject? {
        val f = file(name)
        return if (f.exists()) JsonUtils.parse(f.readText()) else null
    }

    /**
     * One lock for all names, so two writes in this process never share the temporary file.
     */
    @Synchronized
    fun write(name: String, json: JsonObject) {
        val f = file(name)
        // The text goes to name.json.tmp first and is then renamed over name.json, so the file is
        // replaced in one step rather than rewritten in place.
        val tmp = File(f.path + ".tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(f)
    }
}

/**
 * A value that is not a whole number, such as 1.5, or a missing key gives the default.
 */
internal fun JsonObject?.long(k: String, default: Long = 0L): Long = (this?.get(k) as? JsonPrimitive)?.longOrNull ?: default

internal fun JsonObject?.int(k: String, default: Int = 0): Int = (this?.get(k) as? JsonPrimitive)?.intOrNull ?: default

internal fun MutableMap<String, JsonElement>.putNumber(k: String, v: Number) {
    this[k] = JsonPrimitive(v)
}

/**
 * JSON nulls and nested arrays or objects are skipped, and numbers keep their text: ["a", null, 3]
 * gives ["a", "3"].
 */
internal fun JsonObject?.strings(k: String): List<String> =
    (this?.get(k) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

internal fun MutableMap<String, JsonElement>.putStrings(k: String, v: Collection<String>) {
    this[k] = JsonArray(v.map { JsonPrimitive(it) })
}
