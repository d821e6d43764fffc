/*
 * Checks Projector scaling and projection, with and without the axis limits, on one worked point.
 */
package projection

import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectorTest {
    @Test
    fun scaleIsFocalOverDepthAndLimitedAxesClampToTheArea() {
        val p = Projector().apply { setSize(200, 200, 500f); setFocalLength(400f) }
        assertEquals(0.5f, p.scale(800f), 0f)
        // Scale here is 400 / 200 = 2. From the centre (100, 100), x = 100 + 100 × 2 = 300 and y =
        // 100 - 100 × 2 = -100. In a 200×200 area the limits clamp these to 200 and 0.
        val limited = p.project(100f, -100f, 200f)
        assertEquals(200f, limited.x, 0f)
        assertEquals(0f, limited.y, 0f)
        p.setLimitX(false)
        p.setLimitY(false)
        val free = p.project(100f, -100f, 200f)
        assertEquals(300f, free.x, 0f)
        assertEquals(-100f, free.y, 0f)
    }
}
