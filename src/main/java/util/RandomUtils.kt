/*
 * Random choices from RandomSource: uniform picks from arrays or lists, a weighted action pick and
 * floats in a range.
 */
package util

import app.random.WeightedPicker
import random.RandomSource

object RandomUtils {
    fun <T> pick(items: Array<T>): T = items[RandomSource.nextInt(items.size)]

    fun <T> pick(items: List<T>): T = items[RandomSource.nextInt(items.size)]

    fun <T> pickOrNull(items: Array<T>): T? = if (items.isEmpty()) null else pick(items)

    /** Runs one of the actions, picked in proportion to its weight. */
    fun pickWeighted(vararg actions: Pair<Float, () -> Unit>) = WeightedPicker(arrayOf(*actions)).pick()()

    /**
     * Scales the draw across the span, e.g. min 2, max 6 and a draw of 0.25 give 3.
     */
    fun randomFloat(min: Float, max: Float): Float = min + RandomSource.nextFloat() * (max - min)

    fun randomIn(r: Range): Float = randomFloat(r.min, r.max)
}
