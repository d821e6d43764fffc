package seasons

import java.util.HashMap

/**
 * Lookup table of season ids keyed by source climate, then target climate; built once on first
 * use.
 */
object SeasonClimateMap {
    private fun getClimateMap() = climateMap

    @JvmStatic
    fun getSeasonName(
        fromClimate: String,
        toClimate: String,
        seasonId: String,
    ): String? {
        val climateMap = getClimateMap()
        // An unknown source climate throws a NullPointerException here, while an unknown target
        // climate throws a RuntimeException below.
        val fromMap = climateMap[fromClimate]!!
        val toMap = fromMap[toClimate]
        if (toMap == null) throw RuntimeException("\"to\" climate map is null, fromClimate=$fromClimate, toClimate=$toClimate, seasonId=$seasonId")
        // Null when the season id has no mapping for this pair of climates.
        return toMap[seasonId]
    }

    /**
     * Only the continental-to-mediterranian and mediterranian-to-continental pairs exist; the keys
     * match these literal spellings.
     */
    private fun buildClimateMap(): HashMap<String, HashMap<String, HashMap<String, String>>> {
        var CM = HashMap<String, HashMap<String, HashMap<String, String>>>()
        var map = HashMap<String, HashMap<String, String>>()
        var CONTINENTAL = "continental"
        var MEDITERRANIAN = "mediterranian"
        CM.put(CONTINENTAL, map)

        var subMap: HashMap<String, String> = HashMap()
        map.put(MEDITERRANIAN, subMap)
        subMap.put("winter", "winter")
        subMap.put("spring", "spring")
        subMap.put("summer", "summer")
        // Continental autumn and naked both map to mediterranian winter.
        subMap.put("autumn", "winter")
        subMap.put("naked", "winter")
        var subMap2 = HashMap<String, HashMap<String, String>>()
        CM.put(MEDITERRANIAN, subMap2)
        var subMap3 = HashMap<String, String>()
        subMap2.put(CONTINENTAL, subMap3)
        subMap3.put("winter", "naked")
        subMap3.put("spring", "spring")
        subMap3.put("summer", "summer")
        return CM
    }

    private var defaultClimate = "continental"
    @JvmField
    var mediterraneanName: String? = "mediterranian"
    @JvmField
    var continentalName: String? = "continental"

    @get:JvmName("climateMapLazy") private val climateMap by lazy {
        buildClimateMap()
    }
}
