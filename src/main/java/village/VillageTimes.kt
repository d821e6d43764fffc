package village

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfo

/** A time kept in the landscape info (ms since 1970, 0 when unset). */
fun LandscapeInfo.getTimestamp(key: String): Long = getJson(key)?.get("time")?.jsonPrimitive?.long ?: 0L

/**
 * Stores the current time as {"time": ms}, which getTimestamp reads back.
 */
fun LandscapeInfo.setGmtTimestamp(key: String) = setAttribute(key, JsonObject(mapOf("time" to JsonPrimitive(TimeUtil.now()))))

/**
 * Removes the attribute, so getTimestamp returns 0 afterwards.
 */
fun LandscapeInfo.resetTimestamp(key: String) = setAttribute(key, null)

/** When the cat last visited grandma's bench and the milk bowl. */
class GameTimes {
    // Both times are 0 until the first visit. They are kept in memory only.
    private var bench = 0L
    private var milkBowl = 0L

    fun lastBenchVisit() = bench

    fun lastMilkBowlVisit() = milkBowl

    fun visitBench() {
        bench = TimeUtil.now()
    }

    fun visitMilkBowl() {
        milkBowl = TimeUtil.now()
    }
}
