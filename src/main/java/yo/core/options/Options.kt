/*
 * Keeps the user's options as named sections of one JSON file, with Options itself stored as the
 * "main" section beside the other option objects. load() hands each section its own sub-object
 * from the stored file. save() collects every section's writeJson output, writes the whole file
 * and then dispatches onChange with Options as the payload. markFeatureUsed saves by itself, but
 * only for a name it has not recorded before.
 */
package yo.core.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher
import settings.Settings
import yo.lib.mp.model.ModelFiles
import yo.lib.mp.model.long
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.putNumber
import yo.lib.mp.model.putStrings
import yo.lib.mp.model.strings

/** One section of the options file. */
interface OptionsPart {
    fun readJson(o: JsonObject?)
    fun writeJson(m: MutableMap<String, JsonElement>)
}

/**
 * The user's options: every option object is one section of one JSON file. save() writes them all
 * and then dispatches onChange.
 */
object Options : OptionsPart {
    /**
     * mapOf keeps insertion order, so sections load and save from "main" through "settings". The
     * keys are the section names in the file, so renaming one leaves its stored data unread.
     */
    private val parts = mapOf(
        "main" to this, "general" to GeneralOptions, "app" to AppOptions, "ads" to AdsSettings,
        "billing" to BillingOptions, "debug" to DebugOptions, "eggHunt" to EggHuntOptions,
        "sound" to SoundOptions, "ui" to UiOptions, "settings" to Settings.instance
    )
    val onChange = EventDispatcher<Any?>()
    private var lastInteractionTime = 0L
    private var landscapeVisited = false
    private val usedFeatures = HashSet<String>()

    fun load() {
        val json = ModelFiles.read("options")
        // A missing file, a missing key or a value that is not an object gives the section null;
        // for Options that resets the values to 0, false and no features.
        for ((k, part) in parts) part.readJson(json?.get(k) as? JsonObject)
    }

    fun save() {
        // Each section writes into a fresh empty map, so the file keeps only the keys that
        // writeJson puts now.
        ModelFiles.write("options", JsonObject(parts.mapValues { (_, part) ->
            JsonObject(HashMap<String, JsonElement>().also { part.writeJson(it) })
        }))
        // Listeners are told after the file is written, so a reload from them sees the saved
        // state.
        onChange.dispatch(this)
    }

    fun getLastInteractionTime(): Long = lastInteractionTime

    fun isLandscapeVisited(): Boolean = landscapeVisited

    fun markFeatureUsed(name: String) {
        // HashSet.add returns false for a name already present, so repeated calls do not rewrite
        // the file.
        if (usedFeatures.add(name)) save()
    }

    override fun readJson(o: JsonObject?) {
        // Falls back to 0 when o is null or the value is not a whole number.
        lastInteractionTime = o.long("lastInteractionTime")
        landscapeVisited = JsonUtils.getBoolean(o, "landscapeVisited", false)
        // Cleared first so a reload replaces the set instead of merging with the old one.
        usedFeatures.clear()
        usedFeatures.addAll(o.strings("usedFeatures"))
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        m.putNumber("lastInteractionTime", lastInteractionTime)
        JsonUtils.putBoolean(m, "landscapeVisited", landscapeVisited)
        // Written in HashSet order, so the array's order carries no meaning.
        m.putStrings("usedFeatures", usedFeatures)
    }
}
