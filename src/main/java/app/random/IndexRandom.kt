package app.random

import random.RandomSource
import kotlin.random.Random

/** Random indices that do not repeat any of the last [window] picks while another one is left. */
class IndexRandom(private val window: Int, private val random: Random = RandomSource) {
    private val recent = ArrayDeque<Int>()

    fun nextIndex(count: Int): Int {
        // Once every index is among the recent picks, all are allowed again; count must be at
        // least 1.
        val free = (0 until count).filter { it !in recent }.ifEmpty { (0 until count).toList() }
        val i = free[random.nextInt(free.size)]
        recent.addLast(i)
        while (recent.size > window) recent.removeFirst()
        return i
    }
}
