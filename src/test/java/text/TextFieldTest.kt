/*
 * Measures TextField layout with real font metrics from Robolectric's native graphics mode:
 * padding, wrapping to a max width, font size, and the alignment of lines.
 */
package text

import android.app.Application
import android.graphics.Typeface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextFieldTest {
    @Test
    fun sizeComesFromFontMetricsPaddingAndWrapping() {
        val field = TextFieldFactory.create(FontStyle(Typeface.DEFAULT, 20))
        field.setText("one two three")
        val w = field.width
        val lineH = field.height
        assertTrue(w > 0 && lineH > 0)
        field.setPadding(4)
        // Padding applies on both sides, so the field grows 4 × 2 = 8 wider.
        assertEquals(w + 8, field.width, 0.01f)
        field.setMaxWidth(w * 0.6f)
        // A max width of 60% of the one-line width splits the text at a space into two lines.
        assertEquals(listOf("one two", "three"), field.getLines())
        assertEquals(2 * lineH + 8, field.height, 0.01f)
        assertTrue(field.width < w * 0.6f + 8)
        field.setFontStyle(FontStyle(Typeface.DEFAULT, 40))
        // NaN lifts the width limit, so the doubled font gives a single line more than 1.8 times
        // the old width.
        field.setMaxWidth(Float.NaN)
        assertTrue(field.width > 1.8f * w)
        field.setText("")
        // Empty text keeps only the padding: 4 × 2 = 8.
        assertEquals(8f, field.height, 0f)
    }

    @Test
    fun alignmentPlacesLinesWithinTheWidestOne() {
        val field = TextFieldFactory.create(FontStyle(Typeface.DEFAULT, 20))
        field.setText("a\nwide line")
        field.setPadding(2)
        assertEquals(2f, field.getLineX(0), 0f)
        field.alignment = 2
        val right = field.getLineX(0)
        assertTrue(right > 2f)
        // The widest line starts at the padding whatever the alignment; only shorter lines move.
        assertEquals(2f, field.getLineX(1), 0.01f)
        field.alignment = 1
        // Alignment 1 places the short line halfway between the left position, 2, and its
        // alignment-2 position.
        assertEquals((right + 2) / 2, field.getLineX(0), 0.01f)
    }
}
