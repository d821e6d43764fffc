/*
 * Translates a season id from one climate to another through a three-level lookup: source climate,
 * then target climate, then season id to its substitute id. The nested maps are built once, on
 * first access, by the lazy climateMap property, and getSeasonName is the only public reader. Only
 * the continental-to-mediterranian and mediterranian-to-continental pairs exist.
 */
package seasons

import java.util.HashMap

object SeasonClimateMap {
    private fun getClimateMap() = climateMap

    @JvmStatic
    fun getSeasonName(
        fromClimate: String,
        toClimate: String,
        seasonId: String,
    ): String? {
        val climateMap = getClimateMap()
        // An unknown fromClimate makes !! throw NullPointerException, while an unknown toClimate,
        // including the source climate itself, reaches the RuntimeException below.
        val fromMap = climateMap[fromClimate]!!
        val toMap = fromMap[toClimate]
        if (toMap == null) throw RuntimeException("\"to\" climate map is null, fromClimate=$fromClimate, toClimate=$toClimate, seasonId=$seasonId")
        // A season id absent from the pair yields null; for example mediterranian to continental
        // maps winter to naked but has no autumn entry.
        return toMap[seasonId]
    }

    private fun buildClimateMap(): HashMap<String, HashMap<String, HashMap<String, String>>> {
        var result = HashMap<String, HashMap<String, HashMap<String, String>>>()
        var continentalMap = HashMap<String, HashMap<String, String>>()
        var CONTINENTAL = "continental"
        var MEDITERRANIAN = "mediterranian"
        result.put(CONTINENTAL, continentalMap)

        var continentalToMediterranian: HashMap<String, String> = HashMap()
        continentalMap.put(MEDITERRANIAN, continentalToMediterranian)
        // In the continental to mediterranian direction, autumn and naked both become winter.
        continentalToMediterranian.put("winter", "winter")
        continentalToMediterranian.put("spring", "spring")
        continentalToMediterranian.put("summer", "summer")
        continentalToMediterranian.put("autumn", "winter")
        continentalToMediterranian.put("naked", "winter")
        var mediterranianMap = HashMap<String, HashMap<String, String>>()
        result.put(MEDITERRANIAN, mediterranianMap)
        var mediterranianToContinental = HashMap<String, String>()
        mediterranianMap.put(CONTINENTAL, mediterranianToContinental)
        mediterranianToContinental.put("winter", "naked")
        mediterranianToContinental.put("spring", "spring")
        mediterranianToContinental.put("summer", "summer")
        return result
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
