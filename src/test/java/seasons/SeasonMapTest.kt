/*
 * Checks that SeasonMap orders its parsed seasons by their start within the year and maps a
 * timestamp to an index in that order, also after parseSeasons replaces the list.
 */
package seasons

import org.junit.Assert.assertEquals
import org.junit.Test

class SeasonMapTest {
    @Test
    fun seasonAtADateFollowsTheStartsInYearOrder() {
        val map = SeasonMap("12.01:winter/03.01:spring/06.01:summer/09.01:autumn")
        // Sorted by start (03.01, 06.01, 09.01, 12.01), winter moves from first to last.
        assertEquals(listOf("spring", "summer", "autumn", "winter"), map.getSeasons().map { it.getSeasonId() })
        assertEquals("06.01:summer", map.getSeasons()[1].toString())
        // 2024-07-15 and 2024-01-10 (UTC)
        assertEquals(1, map.getSeasonIndex(1721001600000L))
        // A date before the first start, 03.01, falls in the last season, at index 3.
        assertEquals(3, map.getSeasonIndex(1704844800000L))
    }

    @Test
    fun aReparsedMapGivesTheIndexOfItsNewSeasons() {
        val map = SeasonMap("12.01:winter/03.01:spring/06.01:summer/09.01:autumn")
        assertEquals(1, map.getSeasonIndex(1721001600000L))
        map.parseSeasons("06.01:summer")
        // After reparsing, only summer remains, at index 0.
        assertEquals(0, map.getSeasonIndex(1721001600000L))
    }
}
