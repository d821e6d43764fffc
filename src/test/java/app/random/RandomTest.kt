/*
 * Checks two seeded random helpers: WeightedPicker's pick frequencies follow its weights, and
 * IndexRandom never returns the same index twice in a row. Fixed seeds keep every run identical.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import kotlin.random.Random

class RandomTest {
    @Test
    fun weightedPickFollowsWeights() {
        val picker = WeightedPicker(arrayOf(3f to "a", 0f to "never", 1f to "b"), Random(7))
        val counts = (1..4000).groupingBy { picker.pick() }.eachCount()
        assertEquals(null, counts["never"])
        // The weights 3, 0 and 1 sum to 4, so "a" should take 3 / 4 = 0.75 of the 4000 picks,
        // within 0.03.
        assertEquals(0.75, counts.getValue("a") / 4000.0, 0.03)
    }

    @Test
    fun indexRandomDoesNotRepeatTheLastPick() {
        val r = IndexRandom(1, Random(3))
        var last = r.nextIndex(3)
        val seen = HashSet<Int>()
        repeat(50) {
            val i = r.nextIndex(3)
            assertNotEquals(last, i)
            seen.add(i)
            last = i
        }
        assertEquals(setOf(0, 1, 2), seen)
        // With only one index available, 0 comes back again, so the no-repeat rule yields when
        // there is no other choice.
        assertEquals(0, IndexRandom(1, Random(3)).let { it.nextIndex(1); it.nextIndex(1) })
    }
}
