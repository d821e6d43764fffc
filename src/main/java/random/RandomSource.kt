package random

import kotlin.random.Random

/** The app's random numbers: `RandomSource.nextInt(3)`, `RandomSource.instance.nextFloat()`. */
abstract class RandomSource : Random() {
    companion object instance : RandomSource() {
        /**
         * Every bit comes from Random.Default, so every Random method draws from it.
         */
        override fun nextBits(bitCount: Int): Int = Random.Default.nextBits(bitCount)
    }
}
