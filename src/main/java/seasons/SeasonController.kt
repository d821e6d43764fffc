package seasons

import appcore.ContextHolder
import json.JsonUtils
import rs.core.event.Signal

/**
 * The season of a landscape. The calendar is the manifest's "seasons" text, else the assets' calendar
 * of the location's climate (landscape/seasons.json); a season of the location's climate is shown
 * with the landscape climate's art, mapped through SeasonClimateMap.
 */
class SeasonController(
    text: String?,
    private val climate: String = CONTINENTAL,
    private val landscapeClimate: String = climate,
) {
    /**
     * Manifest text wins. The assets file is read only when there is none.
     */
    val map = SeasonMap(text ?: defaultCalendar(climate))
    val onChange = Signal()
    /**
     * The id is empty until the first update(), so that update dispatches.
     */
    private var id = ""

    /** The current season id, as of the last update(). */
    fun getId(): String = id

    fun seasonAt(time: Long): String {
        val seasons = map.getSeasons()
        // An empty calendar always gives summer.
        if (seasons.isEmpty()) return "summer"
        val seasonId = seasons[map.getSeasonIndex(time)].getSeasonId()
        if (climate == landscapeClimate) return seasonId
        // A season with no mapping keeps its own id.
        return SeasonClimateMap.getSeasonName(climate, landscapeClimate, seasonId) ?: seasonId
    }

    fun update(time: Long) {
        val value = seasonAt(time)
        if (value == id) return
        id = value
        onChange.dispatch()
    }

    companion object {
        const val CONTINENTAL = "continental"

        fun defaultCalendar(climate: String): String? {
            // The assets file is read and parsed on every call, on the calling thread.
            val text = ContextHolder.context.assets.open("landscape/seasons.json").use { it.readBytes().decodeToString() }
            return JsonUtils.getString(JsonUtils.parse(text), climate)
        }
    }
}
