package app

import platform.AppConfig
import java.util.concurrent.atomic.AtomicLong

/** Seeds for actors' Random: repeatable under AppConfig.isTest, otherwise time-based. */
object AppSeed {
    private const val TEST_START = 1000L
    private val counter = AtomicLong()

    fun next(): Long {
        val n = counter.incrementAndGet()
        // Test seeds run 1001, 1002, and so on; otherwise the counter is mixed into nanoTime.
        return if (AppConfig.isTest) TEST_START + n else System.nanoTime() xor (n * 0x9E3779B97F4A7C15uL.toLong())
    }
}
