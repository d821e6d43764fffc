/*
 * Builds the native street landscape with LandscapeTaskFactory and tests its StreetLife directly
 * by ticking it. Vehicles spawn, react to taps and are removed past the street edge; walkers cross
 * and leave.
 */
package street

import appcore.ContextHolder
import moment.MomentModel
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The native street landscape made by the landscape factory. */
@RunWith(RobolectricTestRunner::class)
class StreetLifeTest {
    /**
     * Built lazily on first use, after ContextHolder.context is set; JUnit makes a new instance
     * per test, so each test gets its own street.
     */
    private val life: StreetLife by lazy {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val task = LandscapeTaskFactory.create(LandscapeContext(Renderer(), MomentModel()), NativeLandscapeIds.STREET).also { it.start() }
        (task.landscape as StreetLandscape).life
    }

    @Test
    fun theStreetSpawnsRiddenVehiclesThatATapSlowsThenSpeedsUp() {
        life.tick(16)
        val v = life.vehicles.single()
        // A fresh vehicle moves with vx above 0 and its speed equal to vx.
        assertTrue(v.vx > 0f && v.speed == v.vx)
        assertTrue(v.children.any { it.name == "rider" })
        val speeds = (1..3).map {
            v.handleMotion(RsMotionEvent(0, 0f, 0f, 0))
            v.handleMotion(RsMotionEvent(1, 0f, 0f, 0))
            v.speed / v.vx
        }
        // The speed-to-vx ratio after each tap: 0.5 after the first two taps, 4 after the third.
        assertEquals(listOf(0.5f, 0.5f, 4f), speeds)
        val x = v.worldX
        v.tick(1000)
        // At 4 × vx for 1000 ms, worldX changes by 4 × vx × 1000, with the sign set by direction.
        assertEquals(4 * v.vx * 1000, (v.worldX - x) * (if (v.direction == 2) 1 else -1), 1e-2f)
        v.worldX = life.street.rightX + 1000
        life.tick(16)
        // Once the vehicle is placed 1000 past rightX, the next life tick disposes it and drops it
        // from the list.
        assertTrue(v.isDisposed() && v !in life.vehicles)
    }

    @Test
    fun passersbyWalkAcrossAndLeave() {
        life.tick(2000)
        val w = life.walkers.single()
        assertTrue(w.creature.isWalking)
        repeat(100) { life.tick(1000) }
        // A hundred 1-second ticks are enough for the walker to leave, be removed and be disposed.
        assertTrue(w !in life.walkers && w.creature.isDisposed())
    }
}
