package yo.lib.mp.model.landscape

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.model.int
import yo.lib.mp.model.landscape.ui.LandscapeActions

/** A landscape's manifest.json: name, flags, actions and its default view. */
class LandscapeManifest(private val json: JsonObject) {
    /**
     * Null when the manifest has no name.
     */
    val name: String? = JsonUtils.getString(json, "name")
    /** The content version; the server's version.json tells when a newer one exists. */
    val version = json.int("version")
    /**
     * Premium only when the manifest says so; missing means free.
     */
    val isPremium = JsonUtils.getBoolean(json, "premium", false)
    val toOverlayCopyrightBar = JsonUtils.getBoolean(json, "overlayCopyrightBar", false)
    val actions: LandscapeActions? = JsonUtils.getArray(json, "actions")?.let { LandscapeActions(it) }
    /**
     * A missing defaultView gives an empty one, so defaultView is never null.
     */
    val defaultView = LandscapeViewManifest(JsonUtils.getObject(json, "defaultView") ?: JsonObject(emptyMap()))

    /**
     * Writes the original JSON back, with defaultView replaced by its current state. Unknown keys
     * and runtime blur changes are kept.
     */
    fun toJson() = JsonObject(json + ("defaultView" to defaultView.toJson()))

    companion object {
        /** Stands for the manifest of a landscape that failed before its own loaded: no name, no flags. */
        val EMPTY = LandscapeManifest(JsonObject(emptyMap()))
    }
}

/** A view's part of the manifest: depth, parallax and water maps, HUD conflict, sky-mask blur. */
class LandscapeViewManifest(private val json: JsonObject) {
    val depthInfo: JsonObject? = JsonUtils.getObject(json, "depth")
    val parallaxInfo: JsonObject? = JsonUtils.getObject(json, "parallax")
    /**
     * Null when the view has no water map.
     */
    val water: LandscapeWater? = JsonUtils.getObject(json, "water")?.let { LandscapeWater(it) }
    /** How far the HUD may cover the scene (scene units), -1 = no conflict. */
    val hudConflictLevel = json.int("hudConflictLevel", -1)
    /**
     * NaN counts as absent, so the default of 0.5 applies.
     */
    private var blurRadius = JsonUtils.getFloat(json, "maskBlurRadius").takeUnless { it.isNaN() } ?: 0.5f
    /**
     * Default about 0.167 (0.15 / 0.9).
     */
    private var blurScale = JsonUtils.getFloat(json, "maskBlurScale").takeUnless { it.isNaN() } ?: (0.15f / 0.9f)

    val maskBlurRadius: Float
        get() = blurRadius

    val maskBlurScale: Float
        get() = blurScale

    /**
     * The setters take no lock. Call them inside modifySealed so toJson never writes a radius and
     * scale from different changes.
     */
    fun setMaskBlurRadius(value: Float) {
        blurRadius = value
    }

    fun setMaskBlurScale(value: Float) {
        blurScale = value
    }

    /** Runs [block] under the manifest's lock, so readers on other threads see the change whole. */
    @Synchronized
    fun modifySealed(block: () -> Unit) = block()

    @Synchronized
    fun toJson() = JsonObject(json + mapOf("maskBlurRadius" to JsonPrimitive(blurRadius), "maskBlurScale" to JsonPrimitive(blurScale)))
}

/** The water map of a view; maskRect is the water area, from the manifest or cropped from the mask. */
class LandscapeWater(json: JsonObject) {
    /**
     * Needs at least four numbers: x, y, width, height. Fewer throws. A non-number entry becomes
     * 0.
     */
    var maskRect: Rectangle? = JsonUtils.getArray(json, "maskRect")?.let { a ->
        val v = a.map { (it as JsonPrimitive).floatOrNull ?: 0f }
        Rectangle(v[0], v[1], v[2], v[3])
    }
}
