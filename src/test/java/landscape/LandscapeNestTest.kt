/*
 * Checks LandscapeNest and LandscapeContext with a real Renderer under Robolectric. The first test
 * swaps landscapes in a nest, follows a recording part through its lifecycle, and then feeds
 * motion events to the nest's touch controller. The second test collects the context's change
 * deltas as the moment and location change, then reads the colour transform at night.
 */
package landscape

import appcore.ContextHolder
import location.LocationInfo
import moment.MomentModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class LandscapeNestTest {
    /**
     * Records each lifecycle hook in call order. doSpecialEvent handles only "wave" and returns
     * whether it did.
     */
    private class Part : LandscapePart("part") {
        val calls = ArrayList<String>()
        override fun doAttach() { calls.add("attach") }
        override fun doDetach() { calls.add("detach") }
        override fun doPlay(isPlay: Boolean) { calls.add("play $isPlay") }
        override fun doSpecialEvent(name: String?): Boolean = (name == "wave").also { if (it) calls.add("wave") }
    }

    @Test
    fun swappingALandscapeDispatchesTheChangeAndMovesTheShow() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val renderer = Renderer()
        val nest = LandscapeNest(LandscapeContext(renderer, MomentModel()))
        renderer.getStage().addChild(nest)
        val first = Landscape()
        val part = Part()
        first.children.addChild(LandscapeGroup("group").also { it.addChild(part) })
        val events = ArrayList<LandscapeChangeEvent>()
        nest.onLandscapeChange.add { e: LandscapeChangeEvent -> events.add(e) }
        // The nest starts with a landscape of its own. Replacing it must dispatch one change event
        // naming that landscape as old, and must dispose it.
        val initial = nest.landscape
        nest.landscape = first
        assertSame(initial, events.single().oldLandscape)
        assertTrue(initial.isDisposed)
        // The action must reach the part as a special event, recorded as "wave".
        first.runAction("wave")
        nest.landscape = Landscape()
        assertSame(first, events[1].oldLandscape)
        // Replacing first must run the part's hooks in reverse order: stop playing, then detach,
        // and then dispose it.
        assertEquals(listOf("attach", "play true", "wave", "play false", "detach"), part.calls)
        assertTrue(part.isDisposed)

        var doubles = 0
        nest.getTouchController().onDoubleTouch.add { _: Any? -> doubles++ }
        // The first two events, 200 apart, are expected to make one double touch. The third, 700
        // after the second, must not make another.
        nest.handleMotion(RsMotionEvent(0, 1f, 1f, 1000))
        nest.handleMotion(RsMotionEvent(0, 1f, 1f, 1200))
        nest.handleMotion(RsMotionEvent(0, 1f, 1f, 1900))
        assertEquals(1, doubles)
    }

    @Test
    fun contextChangesAreDispatchedAsDeltas() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val moments = MomentModel()
        val context = LandscapeContext(Renderer(), moments)
        val deltas = ArrayList<LandscapeContextDelta>()
        context.onChange.add { e: DeltaEvent -> deltas.add(e.delta as LandscapeContextDelta) }
        // The moment change alone must give a delta with light set and location unset. Selecting a
        // location then gives a second delta with location set.
        moments.moment.onChange.dispatch(moments.moment)
        moments.location.select(LocationInfo(checkNotNull(JsonUtils.parse("{\"id\":\"1\",\"name\":\"A\"}"))))
        assertTrue(deltas[0].light && !deltas[0].location)
        assertTrue(deltas[1].location)
        // Night at the place darkens the colour transform.
        moments.moment.time = 1720051200000L // 00:00 UTC
        // Filled in place by computeColorTransform. Only the red multiplier is checked.
        val tf = FloatArray(8)
        context.computeColorTransform(tf, 0f)
        assertEquals(0.45f, tf[0], 1e-6f)
    }
}
