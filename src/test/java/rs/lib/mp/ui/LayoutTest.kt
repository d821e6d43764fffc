/*
 * Checks how LayoutContainer sizes itself and places children under HorizontalLayout and
 * VerticalLayout, using worked gap, padding and alignment numbers.
 */
package rs.lib.mp.ui

import layout.HorizontalLayout
import layout.VerticalLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.pixi.Quad

class LayoutTest {
    private fun quad(w: Float, h: Float) = Quad().apply { setSize(w, h) }

    @Test
    fun horizontalLayoutStacksWithGapsInsideThePaddingAndCentresAcross() {
        val c = LayoutContainer(HorizontalLayout().apply { setGap(5f); setPadding(2f); setAlignment(2) })
        val kids = listOf(quad(10f, 20f), quad(30f, 10f), quad(20f, 15f), quad(50f, 50f).apply { isVisible = false })
        kids.forEach { c.addChild(it) }
        c.validate()
        // The width, 2 + 10 + 5 + 30 + 5 + 20 + 2 = 74, skips the invisible quad; the height is
        // the tallest child, 20, plus 2 × 2 padding.
        assertEquals(74f, c.width)
        assertEquals(24f, c.height)
        // Each x advances by the previous width plus the gap: 2, then 2 + 10 + 5 = 17, then 17 +
        // 30 + 5 = 52.
        assertEquals(listOf(2f, 17f, 52f), kids.take(3).map { it.x })
        // Centred in the 20-high band, the offsets are 0, 5 and 2.5, the last rounded down to 2,
        // each plus the padding of 2.
        assertEquals(listOf(2f, 7f, 4f), kids.take(3).map { it.y })
    }

    @Test
    fun verticalLayoutStretchesAcrossAndKeepsAGivenWidth() {
        val c = LayoutContainer(VerticalLayout().apply { setGap(4f); setAlignment(5) })
        val top = Control().apply { setSize(40f, 10f) }
        val bar = ProgressBar().apply { height = 8f }
        c.addChild(top)
        c.addChild(bar)
        c.validate()
        assertEquals(40f, c.width)
        // The width is the widest child, 40; the height is 10 + 4 + 8 = 22, and the bar sits at 10
        // + 4 = 14.
        assertEquals(22f, c.height)
        assertEquals(40f, bar.width)
        assertEquals(14f, bar.y)
        c.width = 100f
        // A width set from outside is kept through validate, and every child is stretched to it.
        c.validate()
        assertEquals(100f, c.width)
        assertEquals(100f, bar.width)
        assertEquals(100f, top.width)
    }
}
