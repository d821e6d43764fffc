package street

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.RsMotionEvent

@RunWith(RobolectricTestRunner::class)
class StreetLifeTest {
    @Test
    fun theStreetSpawnsRiddenVehiclesThatATapSlowsThenSpeedsUp() {
        val life = StreetLife()
        life.tick(16)
        val v = life.vehicles.single()
        assertTrue(v.vx in 0.06f..0.15f && v.speed == v.vx)
        assertTrue(v.children.any { it.name == "rider" })
        val speeds = (1..3).map {
            v.handleMotion(RsMotionEvent(0, 0f, 0f, 0))
            v.handleMotion(RsMotionEvent(1, 0f, 0f, 0))
            v.speed / v.vx
        }
        assertEquals(listOf(0.5f, 0.5f, 4f), speeds)
        val x = v.worldX
        v.tick(1000)
        assertEquals(4 * v.vx * 1000, (v.worldX - x) * (if (v.direction == 2) 1 else -1), 1e-3f)
        v.worldX = life.street.rightX + 1000
        life.tick(16)
        assertTrue(v.isDisposed() && v !in life.vehicles)
    }

    @Test
    fun passersbyWalkAcrossAndLeave() {
        val life = StreetLife()
        life.tick(2000)
        val w = life.walkers.single()
        assertTrue(w.creature.isWalking)
        repeat(100) { life.tick(1000) }
        assertTrue(w !in life.walkers && w.creature.isDisposed())
    }
}
