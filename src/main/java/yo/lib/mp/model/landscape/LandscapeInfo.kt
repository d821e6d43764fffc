package yo.lib.mp.model.landscape

import java.io.File
import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import rs.core.RsError
import rs.core.task.Task
import yo.lib.mp.model.int
import yo.lib.mp.model.long
import yo.lib.mp.model.putNumber

/**
 * One landscape's record, kept in LandscapeInfoCollection. The GL thread works on a copy synced
 * from the registered (main) one; apply() writes a copy back into the main one and saves.
 * Ids: a built-in id, a folder or zip path, "assets://…", "content://…" or "http(s)://…".
 */
class LandscapeInfo(val id: String) {
    /** Where the files are: the path, the asset folder, or the server cache; null for content URIs. */
    var localPath: String? = when {
        // Content URIs and built-in ids have no folder of their own to point at.
        isContentUrl(id) || NativeLandscapeIds.isNative(id) -> null
        isAssetsUrl(id) -> id.removePrefix(ASSETS)
        isRemote(id) -> LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(id))
        else -> id
    }
    val isContentUri = isContentUrl(id)
    /**
     * LandscapeManifestLoadTask sets the manifest on the worker thread while other threads read
     * it. Volatile makes the new value visible to them.
     */
    @Volatile
    private var manifestOrNull: LandscapeManifest? = null
    val defaultView = LandscapeViewInfo(this)
    var isRedownloadPending = false
    var serverVersionCheckTimestamp = 0L
    var filesExpirationGmt = 0L
    private var reloadPending = false
    var trialDaysCounter = TRIAL_DAYS
    var trialTimestamp = 0L
    private var rewardedTrial = false
    private val orientations = HashMap<Int, OrientationInfo>()
    private val attributes = HashMap<String, JsonObject>()
    private var manifestChanged = false

    /**
     * Throws when no manifest is loaded, so check hasManifest first.
     */
    var manifest: LandscapeManifest
        get() = checkNotNull(manifestOrNull) { "No manifest, id=$id" }
        set(value) {
            manifestOrNull = value
        }

    val hasManifest: Boolean
        get() = manifestOrNull != null

    /** The registered info of this id. */
    val mainInfo: LandscapeInfo
        get() = LandscapeInfoCollection.get(id)

    val isMainInfoAvailable: Boolean
        get() = LandscapeInfoCollection.getOrNull(id) != null

    /**
     * Without a manifest this gives false rather than throwing.
     */
    fun isPremium() = hasManifest && manifest.isPremium

    fun isNative() = NativeLandscapeIds.isNative(id)

    fun isRewardedTrial() = rewardedTrial

    /** The content changed (e.g. a new sky mask): it must be loaded again. */
    fun setReloadPending(value: Boolean) {
        reloadPending = value
        // apply() saves the whole collection, so every call here writes the file.
        apply()
    }

    /**
     * Creates an empty entry on first use. toJson skips entries that have no transform.
     */
    fun getOrientationInfo(orientation: Int) = orientations.getOrPut(orientation) { OrientationInfo() }

    fun getJson(key: String): JsonObject? = attributes[key]

    fun setAttribute(key: String, value: JsonObject?) {
        // A null value removes the key, so it is no longer saved.
        if (value == null) attributes.remove(key) else attributes[key] = value
    }

    /** Marks parts changed for the next apply(); setManifest(true) writes the manifest back to the landscape's folder. */
    fun requestDelta() = Delta()

    inner class Delta {
        fun setManifest(value: Boolean) {
            // Only raises a flag. Nothing is written until apply().
            manifestChanged = value
        }
    }

    /** A task that copies the main info into this one; it fails when there is none. */
    fun syncToMainInfo(): Task = object : Task() {
        override fun doStart() {
            val main = LandscapeInfoCollection.getOrNull(id)
            if (main == null) {
                errorFinish(RsError("error", "No landscape info, id=$id"))
                return
            }
            // Replaces all state, including the manifest, with the main info's.
            copyFrom(main)
            done()
        }
    }

    /** Saves: a copy is first written into the main info; a requested manifest change goes to the folder. */
    fun apply() {
        val main = LandscapeInfoCollection.getOrNull(id)
        // The main info applying itself skips the copy. A copy with no registered main only saves
        // the collection.
        if (main != null && main !== this) main.copyFrom(this)
        val path = localPath
        // Only an existing folder gets the file. A zip path or a content URI never does.
        if (manifestChanged && path != null && File(path).isDirectory) {
            File(path, "manifest.json").writeText(manifest.toJson().toString())
        }
        // Cleared even when nothing was written, so a request does not carry over to a later
        // apply().
        manifestChanged = false
        LandscapeInfoCollection.apply()
    }

    private fun copyFrom(other: LandscapeInfo) {
        // The copy goes through JSON, so orientation transforms are new objects, not shared
        // between copies.
        readJson(other.toJson())
        // The manifest object itself is shared. Unlike readJson, this also clears it when the
        // other info has none.
        manifestOrNull = other.manifestOrNull
    }

    /**
     * Synchronized with toJson, so a copy never reads a half-written state.
     */
    @Synchronized
    internal fun readJson(o: JsonObject) {
        // A missing localPath keeps the one derived from the id.
        localPath = JsonUtils.getString(o, "localPath") ?: localPath
        isRedownloadPending = JsonUtils.getBoolean(o, "redownloadPending", false)
        reloadPending = JsonUtils.getBoolean(o, "reloadPending", false)
        serverVersionCheckTimestamp = o.long("serverVersionCheck")
        filesExpirationGmt = o.long("filesExpiration")
        // A missing count gives the full TRIAL_DAYS.
        trialDaysCounter = o.int("trialDays", TRIAL_DAYS)
        trialTimestamp = o.long("trialTimestamp")
        rewardedTrial = JsonUtils.getBoolean(o, "rewardedTrial", false)
        // When the JSON has no manifest, the current one is kept.
        JsonUtils.getObject(o, "manifest")?.let { manifestOrNull = LandscapeManifest(it) }
        orientations.clear()
        // Keys are orientation numbers as text, such as "2". A non-number key, or a value that is
        // not an object, throws.
        JsonUtils.getObject(o, "orientations")?.forEach { (k, v) ->
            val t = v as JsonObject
            val pan = JsonUtils.getArray(t, "pan")
            // Each stored orientation gets a new transform. A missing pan entry gives 0.
            getOrientationInfo(k.toInt()).transform = LandscapeTransform().also {
                it.scale = JsonUtils.getFloat(t, "scale")
                it.pan.x = (pan?.get(0) as? JsonPrimitive)?.floatOrNull ?: 0f
                it.pan.y = (pan?.get(1) as? JsonPrimitive)?.floatOrNull ?: 0f
            }
        }
        attributes.clear()
        JsonUtils.getObject(o, "attributes")?.forEach { (k, v) -> attributes[k] = v as JsonObject }
    }

    @Synchronized
    internal fun toJson(): JsonObject {
        val m = HashMap<String, JsonElement>()
        JsonUtils.putString(m, "id", id)
        JsonUtils.putString(m, "localPath", localPath)
        JsonUtils.putBoolean(m, "redownloadPending", isRedownloadPending)
        JsonUtils.putBoolean(m, "reloadPending", reloadPending)
        m.putNumber("serverVersionCheck", serverVersionCheckTimestamp)
        m.putNumber("filesExpiration", filesExpirationGmt)
        m.putNumber("trialDays", trialDaysCounter)
        m.putNumber("trialTimestamp", trialTimestamp)
        JsonUtils.putBoolean(m, "rewardedTrial", rewardedTrial)
        manifestOrNull?.let { m["manifest"] = it.toJson() }
        // Only framed orientations are written, for example {"2": {"scale": 1.5, "pan": [10.0,
        // 0.0]}}.
        m["orientations"] = JsonObject(orientations.filterValues { it.transform != null }.map { (k, v) ->
            val t = checkNotNull(v.transform)
            k.toString() to JsonObject(mapOf("scale" to JsonPrimitive(t.scale), "pan" to JsonArray(listOf(JsonPrimitive(t.pan.x), JsonPrimitive(t.pan.y)))))
        }.toMap())
        m["attributes"] = JsonObject(attributes)
        return JsonObject(m)
    }

    override fun toString() = "LandscapeInfo(id=$id, localPath=$localPath, hasManifest=$hasManifest)"

    companion object {
        const val ASSETS = "assets://"
        /** Days a free user may show a premium landscape. */
        const val TRIAL_DAYS = 3

        /**
         * A null id gives false, as in the other two checks.
         */
        fun isContentUrl(id: String?) = id?.startsWith("content://") == true

        fun isAssetsUrl(id: String?) = id?.startsWith(ASSETS) == true

        fun isRemote(id: String?) = id?.startsWith("http://") == true || id?.startsWith("https://") == true
    }
}
