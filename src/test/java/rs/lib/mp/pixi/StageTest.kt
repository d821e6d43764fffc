/*
 * Exercises the stage of a fresh Renderer through its public entry points: attaching and detaching
 * containers, dispatching motion and key events, resizing, and ticking the renderer's ticker to
 * move and reorder actors. Each test builds a small display tree on the shared stage and drives it
 * with synthetic events or ticks. It then checks the order of hooks, which objects receive a
 * pointer, signal counts, or actor positions. Robolectric supplies the Android classes, and the
 * renderer is disposed after every test.
 */
package rs.lib.mp.pixi

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import projection.Projector
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ActorEvent

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StageTest {
    private val renderer = Renderer()
    private val stage = renderer.getStage()

    @After
    fun tearDown() = renderer.dispose()

    /**
     * Sends an action-0 event at stage coordinates with time 0; the tests use it as the
     * pointer-down.
     */
    private fun down(x: Float, y: Float) = stage.dispatchMotionEvent(RsMotionEvent(0, x, y, 0))

    @Test
    fun stageHooksCascadeToChildrenAddedBeforeAndDuringAttach() {
        val log = ArrayList<String>()
        // Logs each stage hook by name; node "a" adds a child from inside its own added hook, and
        // each removal hook logs whether stage is still set while it runs.
        class Node(n: String) : Container() {
            init { name = n }
            override fun doStageAdded() {
                log.add("+$name")
                if (name == "a") addChild(Node("late"))
            }
            override fun doStageRemoved() { log.add("-$name:${stage != null}") }
        }
        val a = Node("a").apply { addChild(Node("b")) }
        stage.addChild(a)
        // The child added during a's hook is announced at once, before b, which was already a
        // child when a was attached.
        assertEquals(listOf("+a", "+late", "+b"), log)
        log.clear()
        stage.removeChild(a)
        // Removal visits children in index order (b, then late), and each hook still sees its
        // stage; the stage is cleared only afterwards, as the null check on late shows.
        assertEquals(listOf("-a:true", "-b:true", "-late:true"), log)
        assertNull(a.children[1].stage)
    }

    @Test
    fun pointerGoesToTopmostVisibleInteractiveObjectInsideClipsAndBubbles() {
        val got = ArrayList<String>()
        class Box(n: String, x: Float, interactive: Boolean) : Container() {
            // setBounds puts each box at x..x+10 on the row 0..10, so the point (7, 5) lies inside
            // under (0..10), over (5..15) and decor.
            init { name = n; setBounds(x, 0f, 10f, 10f); isInteractive = interactive }
            override fun handleMotion(e: RsMotionEvent) { got.add(name); super.handleMotion(e) }
        }
        val panel = Box("panel", 0f, true).apply { setSize(100f, 100f) }
        val under = Box("under", 0f, true)
        val over = Box("over", 5f, true)
        stage.addChild(panel)
        // decor is added last and so sits on top, but it is not interactive, so it must be passed
        // over rather than swallow the pointer.
        listOf(under, over, Box("decor", 0f, false)).forEach { panel.addChild(it) }
        down(7f, 5f)
        // over is the topmost interactive hit, and the event then reaches its parent panel.
        assertEquals(listOf("over", "panel"), got)
        got.clear()
        over.isVisible = false
        down(7f, 5f)
        assertEquals(listOf("under", "panel"), got)
        got.clear()
        // The clip ends at x 6, so the point at x 7 is outside it, and neither the children nor
        // the panel itself gets the event.
        panel.clipRect = Rectangle(0f, 0f, 6f, 100f)
        down(7f, 5f)
        assertTrue(got.isEmpty())
    }

    @Test
    fun tapOnActorWithinSlopFiresOnTapButADragDoesNot() {
        // The 20 × 20 quad at (50, 50) covers 50..70 on both axes, so (55, 55) hits it.
        val actor = Actor(Quad().apply { setSize(20f, 20f) }).apply { isInteractive = true; x = 50f; y = 50f }
        stage.addChild(actor)
        var taps = 0
        actor.onTap.add { _: RsMotionEvent -> taps++ }
        down(55f, 55f)
        // Action 1 at (57, 56) is about 2 px from the press, within the slop, so one tap fires.
        stage.dispatchMotionEvent(RsMotionEvent(1, 57f, 56f, 50))
        assertEquals(1, taps)
        down(55f, 55f)
        // The action-2 event goes to (90, 90), far beyond the slop, so the later action 1 back
        // near the start adds no tap.
        stage.dispatchMotionEvent(RsMotionEvent(2, 90f, 90f, 30))
        stage.dispatchMotionEvent(RsMotionEvent(1, 56f, 55f, 60))
        assertEquals(1, taps)
    }

    @Test
    fun keysGoToKeySignalAndResizeTellsOrientationFlips() {
        stage.keySignal.add { e: RsKeyEvent -> e.consumed = e.getKeyCode() == 19 }
        // dispatchKeyEvent returns whether a listener set consumed: true for code 19, false for
        // 20.
        assertTrue(stage.dispatchKeyEvent(RsKeyEvent(0, 19, 0), 0))
        assertFalse(stage.dispatchKeyEvent(RsKeyEvent(0, 20, 0), 0))
        val orientations = ArrayList<Any?>()
        var resizes = 0
        stage.orientationSignal.add { o: Any? -> orientations.add(o) }
        stage.onResize.add { _: Any? -> resizes++ }
        stage.setSize(800f, 600f)
        stage.setSize(1024f, 600f)
        stage.setSize(600f, 800f)
        // Every setSize call dispatches onResize, but orientationSignal fires only for 600 × 800,
        // the first size whose height exceeds its width.
        assertEquals(3, resizes)
        assertEquals(listOf<Any?>(1), orientations)
    }

    @Test
    fun playingActorsTickWithTheRendererAndExitTheProjectorArea() {
        val projector = Projector().apply { setSize(100, 100, 500f); setFocalLength(400f) }
        val balloon = Actor2d(Quad().apply { setSize(10f, 10f) }).apply { setProjector(projector); worldZ = 800f; vx = 1000f; x = 45f }
        val exits = ArrayList<ActorEvent>()
        balloon.onExit.add { e: ActorEvent -> exits.add(e) }
        stage.addChild(balloon)
        renderer.ticker.tick(50)
        // In 50 ms at vx 1000 the actor moves 50, from x 45 to 95; its content scale of 0.5 equals
        // focal length 400 over worldZ 800.
        assertEquals(95f, balloon.x, 1e-4f)
        assertEquals(0.5f, balloon.content.scaleX, 1e-4f)
        balloon.isPlay = false
        renderer.ticker.tick(50)
        // With isPlay off, the tick leaves x unchanged.
        assertEquals(95f, balloon.x, 1e-4f)
        balloon.isPlay = true
        renderer.ticker.tick(50)
        // Once resumed, the next tick takes it out of the 100-wide projector area: onExit fires
        // once, and the actor is disposed and detached.
        assertEquals(1, exits.size)
        assertTrue(balloon.isDisposed)
        assertNull(balloon.parent)
    }

    @Test
    fun zOrderedActorsKeepFarOnesFirst() {
        val layer = Container()
        stage.addChild(layer)
        fun actor(n: String, z: Float) = Actor2d(Quad()).apply { name = n; worldZ = z; isZOrderUpdateEnabled = true; layer.addChild(this) }
        actor("near", 100f)
        actor("far", 900f)
        actor("mid", 500f).setPseudoZ(50f)
        renderer.ticker.tick(16)
        // Greater depth goes first; mid's pseudo z of 50 replaces its worldZ of 500, so it ends up
        // nearest, after near at 100.
        assertEquals("far,near,mid", layer.children.joinToString(",") { it.name })
    }
}
