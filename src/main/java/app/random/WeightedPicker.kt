package app.random

import random.RandomSource
import kotlin.random.Random

/** Picks an item with a chance in proportion to its weight. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>, private val random: Random = RandomSource) {
    fun pick(): T {
        var r = random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        // Float rounding can leave r at or above 0 after the loop; the last positive weight then
        // wins.
        return items.last { it.first > 0f }.second
    }
}
