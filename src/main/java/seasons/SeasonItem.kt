/*
 * Holds one season boundary: a start time in milliseconds and a season id, both set only by the
 * constructors, with the second constructor copying another item. toString prints the start as
 * month.day, each part padded by Strings.padTwoDigits with one added to TimeUtil.getMonth, then a
 * colon and the id; a start of 0 prints only the id.
 */
package seasons

import time.Strings
import time.TimeUtil

class SeasonItem {

    private var startMillis: Long = 0
    private var seasonId: String

    constructor(startMillis: Long, seasonId: String) {
        this.startMillis = startMillis
        this.seasonId = seasonId
    }

    constructor(source: SeasonItem) {
        startMillis = source.startMillis
        seasonId = source.seasonId
    }

    private fun formatDate(millis: Long): String {
        return TimeUtil.getMonth(millis)
            .let { it + 1 }
            .let { Strings.padTwoDigits(it) } +
                "." +
                TimeUtil.getDayOfMonth(millis)
                    .let { Strings.padTwoDigits(it) }
    }

    fun getStartMillis(): Long = startMillis

    fun getSeasonId(): String = seasonId

    override fun toString(): String = sequenceOf(
        if (startMillis != 0L)
            formatDate(startMillis) + ":"
        else
            "",
        seasonId)
        .joinToString("")

}
