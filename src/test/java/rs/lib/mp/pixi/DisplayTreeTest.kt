/*
 * Checks the display tree: child order and reparenting, dispose order, coordinate transforms,
 * container size, hit tests and DisplayUtil.setChildVisible. quad builds leaves of known size with
 * setBounds, and names joins child names so order can be asserted as one string.
 */
package rs.lib.mp.pixi

import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayTreeTest {
    private fun names(c: Container) = c.children.joinToString(",") { it.name }

    private fun quad(name: String, x: Float, y: Float, w: Float, h: Float) = Quad().apply {
        this.name = name
        setBounds(x, y, w, h)
    }

    @Test
    fun childrenKeepOrderAndMoveBetweenParents() {
        val a = Container()
        val b = Container()
        val (c1, c2, c3) = listOf("c1", "c2", "c3").map { n -> DisplayObject().apply { name = n } }
        a.addChild(c1)
        a.addChild(c2)
        a.addChildAt(c3, 0)
        assertEquals("c3,c1,c2", names(a))
        // Adding a child that is already present moves it to the end.
        a.addChild(c3)
        assertEquals("c1,c2,c3", names(a))
        // Adding a child to another parent takes it out of the first one.
        b.addChild(c1)
        assertEquals("c2,c3", names(a))
        assertSame(b, c1.parent)
        assertSame(c2, a.getChildByName("c2"))
        assertNull(a.getChildByName("c1"))
        // Removing an object that is not a child leaves it with its current parent.
        a.removeChild(c1)
        assertSame(b, c1.parent)
        a.removeChildren()
        assertEquals("", names(a))
        assertNull(c2.parent)
    }

    @Test
    fun disposeRunsHooksInOrderOnceAndDetaches() {
        val log = ArrayList<String>()
        val root = Container()
        val parent = object : Container() {
            override fun doBeforeChildrenDispose() { log.add("before:${children.size}") }
            override fun doDispose() { log.add("dispose:${children.size}:${getParent() != null}") }
        }
        val child = object : DisplayObject() {
            override fun doDispose() { log.add("child") }
        }
        root.addChild(parent)
        parent.addChild(child)
        parent.dispose()
        parent.dispose()
        // doBeforeChildrenDispose sees one child. The parent's own doDispose sees none while the
        // parent is still attached, and afterwards it is gone from root. The second dispose adds
        // nothing.
        assertEquals(listOf("before:1", "child", "dispose:0:true"), log)
        assertTrue(child.isDisposed && parent.isDisposed)
        assertTrue(root.children.isEmpty())
    }

    @Test
    fun localAndGlobalCoordinatesComposeScaleRotationAndPivot() {
        val outer = Container().apply { x = 100f; y = 50f; setScale(2f) }
        val inner = Container().apply { x = 10f; rotation = (Math.PI / 2).toFloat(); pivotX = 5f }
        outer.addChild(inner)
        // (5, 3) - pivot = (0, 3); rotated 90° = (-3, 0); + (10, 0) = (7, 0); × 2 + (100, 50)
        val g = inner.localToGlobal(Vector2(5f, 3f))
        assertEquals(114f, g.x, 1e-4f)
        assertEquals(50f, g.y, 1e-4f)
        val back = inner.globalToLocal(g, Vector2())
        assertEquals(5f, back.x, 1e-4f)
        assertEquals(3f, back.y, 1e-4f)
        // After the pivot, corners (0, 0) and (4, 2) rotate to (0, 0) and (-2, 4). Moving gives x
        // 8..10 and y 0..4, and scaling and shifting gives x 116..120 and y 50..58: a 4×8
        // rectangle.
        val r = inner.rectLocalToGlobal(Rectangle(5f, 0f, 4f, 2f), Rectangle())
        assertEquals(Rectangle(116f, 50f, 4f, 8f).toString(), r.toString())
    }

    @Test
    fun containerSizeIsTheUnionOfVisibleChildrenUnlessSet() {
        val c = Container().apply { setScale(2f) }
        c.addChild(quad("a", -10f, 0f, 20f, 10f))
        val b = quad("b", 5f, 5f, 30f, 30f).apply { scaleX = 0.5f }
        c.addChild(b)
        // a spans x -10..10 and b, at scale 0.5, spans 5..20, so the union is 30 wide. Heights
        // 0..10 and 5..35 give 35. The container's scale doubles both.
        assertEquals(2 * 30f, c.width, 1e-4f)
        assertEquals(2 * 35f, c.height, 1e-4f)
        b.isVisible = false
        // A hidden child drops out of the union, leaving only a's height of 10.
        assertEquals(2 * 10f, c.height, 1e-4f)
        c.setSize(100f, 60f)
        // A set size replaces the union, but the container's scale still applies.
        assertEquals(200f, c.width, 1e-4f)
        assertEquals(120f, c.height, 1e-4f)
    }

    @Test
    fun hitTestUsesBoundsAndSkipsHiddenChildren() {
        val root = Container().apply { x = 10f }
        val a = quad("a", 0f, 0f, 10f, 10f)
        root.addChild(a)
        // Points are global. a sits at x 10..20 after the parent's offset, so 19 hits and 21
        // misses.
        assertTrue(root.hitTest(15f, 5f))
        assertTrue(a.hitTest(19f, 9f))
        assertFalse(a.hitTest(21f, 5f))
        a.visible = false
        // A hidden child no longer gives its parent a hit.
        assertFalse(root.hitTest(15f, 5f))
        val circle = CircleGraphics().apply { x = 100f; setRadius(5f) }
        // (96, 4) hits although it lies about 5.7 from (100, 0), so the hit follows the 10×10
        // bounds rather than the round shape.
        assertTrue(circle.hitTest(96f, 4f))
        assertFalse(circle.hitTest(106f, 0f))
    }

    @Test
    fun setChildVisibleAddsAtIndexOnceAndRemoves() {
        val p = Container()
        p.addChild(DisplayObject().apply { name = "x" })
        p.addChild(DisplayObject().apply { name = "y" })
        val d = DisplayObject().apply { name = "d" }
        DisplayUtil.setChildVisible(p, d, true, 1)
        // A second add of a child already shown changes nothing, so d stays at index 1.
        DisplayUtil.setChildVisible(p, d, true)
        assertEquals("x,d,y", names(p))
        DisplayUtil.setChildVisible(p, d, false)
        assertEquals("x,y", names(p))
        // Without an index, the child goes to the end.
        DisplayUtil.setChildVisible(p, d, true)
        assertEquals("x,y,d", names(p))
    }
}
