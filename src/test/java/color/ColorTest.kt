/*
 * Checks colour packing and colour transforms. A transform is eight floats: multipliers for red,
 * green, blue and alpha, followed by four offsets in the same order, as the expected arrays show.
 */
package color

import gfx.ColorTransforms
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorTest {
    @Test
    fun channelsPackIntoRgbAndClamp() {
        // Each channel is scaled by 255, so 0.2 gives 0x33 and 1 gives 0xff. Out-of-range values
        // clamp: 2 becomes ff and -1 becomes 00.
        assertEquals(0x00ff33, ColorUtils.rgbToColor(0f, 1f, 0.2f))
        assertEquals(0xff0000, ColorUtils.rgbToColor(2f, -1f, 0f))
    }

    @Test
    fun transformsMultiplyAndTintAddsTowardTheColour() {
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0.5f, 0f, 0f, 0f, 0f), colorTransform(0.5f), 0f)
        assertArrayEquals(FloatArray(8), ColorFactory.createLightTransform(0f), 0f)
        // 0xff8000 gives 1, 128/255 (about 0.502) and 0, which is why the tolerance is 0.002.
        assertArrayEquals(floatArrayOf(1f, 0.5f, 0f, 1f, 0f, 0f, 0f, 0f), ColorFactory.createColorTransform(0xff8000), 0.002f)
        val tf = ColorFactory.createTransform(0.7f)
        ColorTransforms.setTint(tf, 0xff8000, 0.25f)
        // A tint of 0.25 scales the colour multipliers to 0.75 and adds 0.25 times the colour as
        // offsets: 0.25 for red and 0.125 for green. Alpha stays at 0.7.
        assertArrayEquals(floatArrayOf(0.75f, 0.75f, 0.75f, 0.7f, 0.25f, 0.125f, 0f, 0f), tf, 0.002f)
    }
}
