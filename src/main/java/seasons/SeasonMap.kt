/*
 * Parses slash-separated season text such as 03.01:spring/06.01:summer into SeasonItem entries and
 * answers which season a time falls in. The constructor parses its source text, and parseSeasons
 * can replace the list later and drop the index cache. getSeasonIndex looks the date up in that
 * cache and falls back to findSeasonIndex, while pickSeason chooses between two neighbouring
 * entries by day distance.
 */
package seasons

import errors.ErrorReporter
import rs.core.severe
import time.CalendarFactory
import time.TimeUtil
import java.util.Calendar

class SeasonMap(private val source: String?) {

    private var name: String? = null

    /**
     * Maps TimeUtil.toDateString keys to season indexes; created by the first getSeasonIndex call
     * and reset to null by parseSeasons so indexes from an old list are not reused.
     */
    private var cache: HashMap<String, Float>? = null

    private var seasons = mutableListOf<SeasonItem>()

    init {
        // A null source leaves the list empty, so getSeasonIndex yields 0 and pickSeason yields
        // null.
        if (source != null) parseSeasons(source)
    }

    /**
     * Finds the first entry whose start compares above time and steps back one, wrapping to the
     * last entry, so the list must be ordered by start. With starts 03.01, 06.01, 09.01, 12.01, a
     * mid-July time stops at index 2 and returns 1, and a January time stops at index 0 and
     * returns (0 - 1 + 4) % 4 = 3.
     */
    private fun findSeasonIndex(time: Long): Float {
        if (seasons.isEmpty()) {
            severe("SeasonMap.findSeasonIndex(), " +
                "season sequence is empty")
            return Float.NaN
        }
        for (i in seasons.indices) {
            if (TimeUtil.compare(time, seasons[i].getStartMillis(), false) < 0) {
                return ((i - 1 + seasons.size) % seasons.size).toFloat()
            }
        }
        return (seasons.size - 1).toFloat()
    }

    /**
     * Re-parses the constructor text, so a list later replaced through parseSeasons is not carried
     * into the copy.
     */
    fun copy() = SeasonMap(source)

    // Returns whichever neighbour of the given season starts closer to the given time
    fun pickSeason(dayOfYear: Int, time: Long): SeasonItem? {
        if (seasons.isEmpty()) {
            severe("season sequence is empty")
            return null
        }
        if (seasons.size == 1) return SeasonItem(seasons[dayOfYear])
        // Indexes wrap around the list: with four entries, dayOfYear 0 gives prev 3 and next 1.
        val prev = SeasonItem(seasons[(dayOfYear - 1 + seasons.size) % seasons.size])
        // With two entries prev and next are the same item, since (0 - 1 + 2) % 2 and (0 + 1) % 2
        // are both 1.
        if (seasons.size == 2) return prev
        val next = SeasonItem(seasons[(dayOfYear + 1) % seasons.size])
        // Only prev's month and next's month and day are read; the prev anchor keeps the day of
        // time itself.
        val c = CalendarFactory.create()
        c.timeInMillis = prev.getStartMillis()
        val prevMonth = c.get(Calendar.MONTH)
        c.timeInMillis = next.getStartMillis()
        val nextDay = c.get(Calendar.DAY_OF_MONTH)
        val nextMonth = c.get(Calendar.MONTH)
        c.timeInMillis = time
        c.set(Calendar.MONTH, prevMonth)
        var prevDelta = TimeUtil.deltaDays(time, c.timeInMillis)
        // A negative difference moves the prev anchor back one year before recomputing.
        if (prevDelta < 0) {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1)
            prevDelta = TimeUtil.deltaDays(time, c.timeInMillis)
        }
        // An out-of-range difference is only reported; the comparison below still uses it.
        if (prevDelta !in 0L..366L) ErrorReporter.report(IllegalStateException("unexpected prevDelta value, prevDelta=$prevDelta"))
        c.set(Calendar.MONTH, nextMonth)
        c.set(Calendar.DAY_OF_MONTH, nextDay)
        // The calendar keeps whatever year the prev step left, and one year is added when this
        // difference comes out negative.
        var nextDelta = TimeUtil.deltaDays(c.timeInMillis, time)
        if (nextDelta < 0) {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1)
            nextDelta = TimeUtil.deltaDays(c.timeInMillis, time)
        }
        if (nextDelta !in 0L..366L) severe("unexpected nextDelta value, nextDelta=$nextDelta")
        // Ties go to next, so prevDelta 10 and nextDelta 10 return next.
        return if (prevDelta >= nextDelta) next else prev
    }

    fun getSeasonIndex(time: Long): Int {
        // Times sharing a date string share a result; more than two cached entries are cleared
        // before the put, so the cache holds at most three.
        val cache = cache ?: HashMap<String, Float>().also { cache = it }
        val dateKey = checkNotNull(TimeUtil.toDateString(time))
        val fromCache = cache.get(dateKey)
        // A missing key reads as null and counts as NaN, so it is computed; an empty list stores
        // NaN, which is recomputed on each call and becomes 0 through toInt.
        var result = if (fromCache is Float) fromCache else Float.NaN
        if (result.isNaN()) {
            result = findSeasonIndex(time)
            if (cache.size > 2) cache.clear()
            cache.put(dateKey, result)
        }
        return result.toInt()
    }

    fun getSeasons(): List<SeasonItem> = seasons

    fun parseSeasons(text: String) {
        seasons.clear()
        cache = null
        // Limit 0 keeps trailing empty pieces, so a trailing slash yields an empty item that is
        // rejected below for lacking a colon.
        val items = Regex("/").split(text, 0)

        var insertIndex = 0
        var prevTime = 0L
        for (item in items) {
            var colonIndex = item.indexOf(":")
            if (colonIndex == -1) {
                // An item without a colon is accepted only when it is the whole text: summer gives
                // one undated entry, while winter/summer drops both.
                if (items.size != 1) {
                    severe("format error, column is missing, item  $item")
                    continue
                }
                colonIndex = 0
            }
            val seasonId: String
            var date: String? = null
            // A leading colon also gives colonIndex 0, so :winter keeps the whole item as its id
            // and fails validation.
            if (colonIndex != 0) {
                date = item.substring(0, colonIndex)
            }
            if (colonIndex != 0) {
                seasonId = item.substring(colonIndex + 1)
            } else seasonId = item
            if (!SeasonMap.isValidSeasonId(seasonId)) {
                severe("seasonId is invalid, value: $seasonId")
                continue
            }
            if (date == null) {
                // Undated entries are appended with start 0 and change neither insertIndex nor
                // prevTime.
                seasons.add(SeasonItem(0L, seasonId))
                continue
            }
            // The date is month then day, split at the first dot, as in 03.21.
            val dotIndex = date.indexOf(".")
            if (dotIndex == -1) {
                severe("format error, dot is missing, date  $date")
                continue
            }
            var month = 0
            var day = 0
            // Parts that are not integers skip the item; month and day ranges are not checked
            // here.
            try {
                month = date.substring(0, dotIndex).toInt()
                day = date.substring(dotIndex + 1).toInt()
            }
            catch (e: NumberFormatException) {
                severe("date format error, date  $date")
                continue
            }

            // The date is placed in the year 2013, counted in whole days from a fixed moment of January 1st
            val time = (TimeUtil.daysBeforeMonth(month, 2013) + (day - 1)) * 86400000L + 1357005600891L
            val resultItem = SeasonItem(time, seasonId)
            // When a date is not earlier than the one before it, insertIndex steps back, so this item
            // goes in before the previous one.
            if (prevTime != 0L && TimeUtil.deltaDays(prevTime, time) >= 0) {
                insertIndex--
            }
            seasons.add(insertIndex, resultItem)
            insertIndex++
            prevTime = time
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (name != null) {
            sb.append(name).append(", ")
        }
        for (season in seasons) {
            // Items are joined with slashes in list order, the same format parseSeasons reads.
            if (sb.length > 0) sb.append("/")
            sb.append(season.toString())
        }
        return sb.toString()
    }

    companion object {

        @JvmField
        val SEASON_IDS = ArrayList<String>().also { list ->
            list.add("winter")
            list.add("spring")
            list.add("summer")
            list.add("autumn")
            list.add("naked")
        }

        @JvmField
        val SEASON_LABELS = HashMap<String, String>().also {
            it["winter"] = "Winter"
            it["spring"] = "Spring"
            it["summer"] = "Summer"
            it["autumn"] = "Autumn"
            it["naked"] = "Naked"
        }


        fun isValidSeasonId(value: String): Boolean {
            // The match is exact and case-sensitive, so Winter is rejected.
            return SEASON_IDS.contains(value)
        }
    }
}
