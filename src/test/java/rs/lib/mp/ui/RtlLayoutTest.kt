/*
 * Lays out a button under the "ar" qualifier, a right-to-left locale, to check which side the
 * start and end padding land on and where a mirrored icon is placed.
 */
package rs.lib.mp.ui

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Quad

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ar")
class RtlLayoutTest {
    @Test
    fun inRightToLeftLocalesStartPaddingIsOnTheRightAndAMirroredIconStaysInPlace() {
        val icon = Quad().apply { setSize(10f, 10f) }
        val button = RsButton().apply {
            setIcon(icon)
            setMirrored(true)
            setPaddingStart(12f)
            setPaddingEnd(8f)
        }
        button.validate()
        // 12 start padding, plus the 10-wide icon, plus 8 end padding gives 30.
        assertEquals(30f, button.width)
        // setMirrored(true) flips the icon through a negative scaleX.
        assertEquals(-1f, icon.scaleX)
        // mirrored about its left edge, the icon is drawn from x 8 (the end padding) to 18
        assertEquals(18f, icon.x)
    }
}
