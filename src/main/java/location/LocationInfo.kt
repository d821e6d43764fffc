package location

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A place as the location server describes it, plus the landscape the user chose for it. */
class LocationInfo(private val json: JsonObject) {
    /**
     * JSON without an id throws IllegalStateException here.
     */
    val id: String = checkNotNull(JsonUtils.getString(json, "id")) { "location id missing" }
    /**
     * The name falls back to the id.
     */
    val name: String = JsonUtils.getString(json, "name") ?: id
    /** Hours from UTC. */
    val timeZone: Float = JsonUtils.getFloat(json, "timeZone").takeUnless { it.isNaN() } ?: 0f
    var landscapeId: String? = JsonUtils.getString(json, "landscapeId")

    /**
     * Missing flags read as false.
     */
    private fun flag(key: String) = JsonUtils.getBoolean(json, key, false)

    fun isRestricted() = flag("restricted")

    fun isBlocked() = flag("blocked")

    fun isCisRegion() = flag("cis")

    fun isGidrometRegion() = flag("gidromet")

    fun isRadarSupported() = flag("radar")

    /** Hours of forecast the location has. */
    fun getHourCount(): Int = JsonUtils.getFloat(json, "hourCount").takeUnless { it.isNaN() }?.toInt() ?: 24

    fun getRegionId(): String? = JsonUtils.getString(json, "regionId")

    /**
     * landscapeId overrides any value in the source JSON; a null id is written as JSON null.
     */
    fun toJson() = JsonObject(json + ("landscapeId" to JsonPrimitive(landscapeId)))

    override fun toString() = "LocationInfo(id=$id, name=$name)"
}

class LocationInfoRequest(val id: String) {
    var source: String? = null
}

class LocationSuggestion(private val locationId: String?) {
    fun getLocationId() = locationId
}

/** What changed in a location switch: the place itself, or its region. */
class LocationDelta(val landChanged: Boolean, val regionChanged: Boolean)

object RegionUtils {
    private val radarRegions = setOf("us", "ca", "gb", "ie", "de", "fr", "nl", "be", "pl", "cz", "fi", "se", "no", "dk")

    /**
     * Only the part before '-' counts: "us-ca" matches "us". A null region never matches.
     */
    fun hasRadarCoverage(regionId: String?) = regionId?.substringBefore('-') in radarRegions
}
