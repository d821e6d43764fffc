/*
 * Pins down the rules of the AngleUtils direction helpers, Vector2 arithmetic, Interpolation,
 * MathUtil scalar mapping and Intersections, using worked values.
 */
package math

import lines.Intersections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MathTest {
    @Test
    fun directionRules() {
        // Directions 1 and 2 count as negative and positive, and 1/2 and 3/4 are opposite pairs.
        // toDirection accepts 2 but rejects 3, as the next test shows.
        assertEquals(-1, AngleUtils.sign(1))
        assertEquals(1, AngleUtils.sign(2))
        assertEquals(2, AngleUtils.opposite(1))
        assertEquals(3, AngleUtils.opposite(4))
        assertEquals(1, AngleUtils.directionFromDelta(-0.5f))
        assertEquals(2, AngleUtils.directionFromDelta(0f))
        assertEquals(0, AngleUtils.nextRotation(2))
        assertTrue(AngleUtils.isVertical(3) && !AngleUtils.isVertical(2))
        assertFalse(AngleUtils.isValid(0) || AngleUtils.isValid(5))
        assertEquals("left", AngleUtils.nameOf(1))
        assertEquals(1, AngleUtils.toDirection(2))
    }

    @Test(expected = IllegalArgumentException::class)
    fun toDirectionRejectsLevels() {
        AngleUtils.toDirection(3)
    }

    @Test
    fun vectorMaths() {
        // (1, 2) + (3, 3) - (2, 2) = (2, 3).
        val v = Vector2(1f, 2f) + Vector2(3f) - Vector2(1f, 1f) * 2f
        assertEquals(2f, v.x, 0f)
        assertEquals(3f, v.y, 0f)
        assertEquals(-6f, v.mulComponents(Vector2(-3f, 1f)).x, 0f)
        // The length is 5, so (3, -4) / 5 = (0.6, -0.8). data[0] and x read the same component.
        val n = Vector2(3f, -4f).normalize()
        assertEquals(0.6f, n.data[0], 1e-6f)
        assertEquals(-0.8f, n.y, 1e-6f)
        assertFalse(Vector2(Float.NaN, 0f).isValid())
        assertFalse(ColorTransform(0f, Float.POSITIVE_INFINITY, 0f).isValid())
    }

    @Test
    fun interpolation() {
        // 0.5 + (0.65 - 0.5) × 0.5 = 0.575.
        assertEquals(0.575f, Interpolation.interpolate(0.5f, 0.65f, 0.5f), 1e-6f)
        // Results clamp to [0, 1], and a falling range also works: (0.025 - 0.1) / (0 - 0.1) =
        // 0.75.
        assertEquals(0f, Interpolation.normalize(-1f, 0f, 0.6f), 0f)
        assertEquals(1f, Interpolation.normalize(2f, 0f, 0.6f), 0f)
        assertEquals(0.75f, Interpolation.normalize(0.025f, 0.1f, 0f), 1e-6f)
        assertEquals(0.5f, Interpolation.smoothStep(0.5f), 0f)
        assertEquals(1f, Interpolation.smoothStep(3f), 0f)
        // area under the line: speed 10 -> 0 over 0.6 covers 3
        assertEquals(3f, Interpolation.interpolate(Vector2(0f, 10f), Vector2(0.6f, 0f)), 1e-6f)
        // Rounds to a power of two, down (4) or up (8), and 0 stays 0.
        assertEquals(4, Interpolation.toPowerOfTwo(7, false))
        assertEquals(8, Interpolation.toPowerOfTwo(7, true))
        assertEquals(0, Interpolation.toPowerOfTwo(0, false))
        // Unlike Interpolation.normalize, this one does not clamp: 3 / 2 = 1.5. map does clamp,
        // giving 0.7 above 60 and 0 below 5.
        assertEquals(1.5f, MathUtil.normalize(3f, 0f, 2f), 0f)
        assertEquals(0.7f, MathUtil.map(100f, 5f, 60f, 0f, 0.7f), 0f)
        assertEquals(0f, MathUtil.map(0f, 5f, 60f, 0f, 0.7f), 0f)
        // Whole numbers print without a fractional part.
        assertEquals("50", MathUtil.format(50f))
        assertEquals("0.5", MathUtil.format(0.5f))
    }

    @Test
    fun intersections() {
        val p = Intersections.intersect(0f, 0f, 10f, 10f, 10f, 0f)!!
        assertEquals(5f, p.first, 1e-6f)
        assertEquals(5f, p.second, 1e-6f)
        assertNull(Intersections.intersect(0f, 0f, 10f, 10f, 5f, 15f))
        assertNull(Intersections.intersect(0f, 0f, 1f, 10f, 10f, 5f))
    }
}
