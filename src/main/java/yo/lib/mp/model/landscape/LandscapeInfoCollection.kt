package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import yo.lib.mp.model.ModelFiles

/** The landscape infos by id, kept in the "landscapes" file. Safe on any thread. */
object LandscapeInfoCollection {
    /**
     * Every access goes through the object's lock. get() reaches the map only through getOrNull.
     */
    private val infos = HashMap<String, LandscapeInfo>()

    /** Throws when the landscape is unknown. */
    fun get(id: String): LandscapeInfo = getOrNull(id) ?: throw IllegalStateException("Landscape info not found, id=$id")

    /**
     * A null id finds nothing and gives null.
     */
    @Synchronized
    fun getOrNull(id: String?): LandscapeInfo? = infos[id]

    @Synchronized
    fun getAll(): List<LandscapeInfo> = infos.values.toList()

    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    /** Saves all infos. */
    @Synchronized
    fun apply() {
        // Each info's toJson takes that info's lock while the collection lock is held.
        ModelFiles.write("landscapes", JsonObject(mapOf("infos" to JsonArray(infos.values.map { it.toJson() }))))
    }

    /** Reads the saved infos; the built-in landscapes are always there. */
    @Synchronized
    fun load() {
        // Infos that callers still hold stop being the registered ones.
        infos.clear()
        (ModelFiles.read("landscapes")?.get("infos") as? JsonArray)?.forEach {
            val o = it as JsonObject
            // A saved entry without a string id throws and stops the load.
            put(LandscapeInfo(checkNotNull((o["id"] as JsonPrimitive).content)).also { info -> info.readJson(o) })
        }
        for (id in NativeLandscapeIds.ALL) {
            if (id in infos) continue
            // A built-in missing from the file gets a manifest named after the part after the dot,
            // e.g. "native.village" gives "village".
            put(LandscapeInfo(id).also { it.manifest = LandscapeManifest(JsonObject(mapOf("name" to JsonPrimitive(id.substringAfter('.'))))) })
        }
    }
}
