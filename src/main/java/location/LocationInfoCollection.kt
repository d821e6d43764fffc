package location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.ModelFiles

/** The known locations by id, kept in the "locations" file. Safe on any thread. */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()

    /** Throws when the location is unknown. */
    fun get(id: String): LocationInfo = find(id) ?: throw IllegalStateException("Location not found, id=$id")

    @Synchronized
    fun find(id: String?): LocationInfo? = infos[id]

    @Synchronized
    fun getAll(): List<LocationInfo> = infos.values.toList()

    /** Adds or replaces the info; a landscape already chosen for the place is kept. */
    @Synchronized
    fun put(info: LocationInfo) {
        // A fresh info without a landscape inherits the chosen one; one with its own landscape
        // replaces it.
        if (info.landscapeId == null) info.landscapeId = infos[info.id]?.landscapeId
        infos[info.id] = info
    }

    /** put() and commit(); returns [info]. */
    @Synchronized
    fun store(info: LocationInfo): LocationInfo {
        put(info)
        // Every store rewrites the whole file.
        commit()
        return info
    }

    @Synchronized
    fun load() {
        // The collection is cleared first, so a missing file leaves it empty.
        infos.clear()
        // Entries go through put(), so a duplicate id keeps the last entry, which inherits an
        // earlier entry's landscape.
        ModelFiles.read("locations")?.get("infos")?.let { it as? JsonArray }?.forEach { put(LocationInfo(it as JsonObject)) }
    }

    @Synchronized
    fun commit() {
        ModelFiles.write("locations", JsonObject(mapOf("infos" to JsonArray(infos.values.map { it.toJson() }))))
    }
}
