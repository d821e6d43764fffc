package rs.lib.mp.spine

import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Track rules of the Spine playback (stand-in runtime behind the wrappers), on a skeleton read from a zip. */
class SpineTracksTest {
    private val json = """{"skeleton": {"x": -10, "y": 0, "width": 20, "height": 40},
        "bones": [{"name": "root"}, {"name": "motion", "parent": "root", "y": 10}],
        "slots": [{"name": "body", "bone": "root", "attachment": "body"}],
        "animations": {
          "walk": {"bones": {"motion": {"translate": [{"x": 0, "y": 0}, {"time": 1, "x": 10, "y": 20}]}},
                   "events": [{"time": 0.25, "name": "step"}, {"time": 0.75, "name": "step2"}]},
          "idle": {"slots": {"body": {"attachment": [{"time": 2, "name": "body"}]}}}}}"""

    private val obj = SpineObject(null, SpineManager()).apply {
        val zip = File.createTempFile("dog", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("skel/dog.json")); it.write(json.toByteArray()) }
        load(SpineManager().load(zip.path, "dog.skel"), zip.path, null)
    }
    private val state = obj.state
    private val log = ArrayList<String>()

    private fun listen(e: SpineTrackEntry) = e.apply { setListener { _, type, _, name -> log.add("$type$name") } }

    private fun step(vararg dts: Float) = dts.forEach { obj.update(it) }

    @Test
    fun durationsEventsBonesAndBoundsComeFromTheJson() {
        assertEquals(1f, state.getAnimationDuration("walk"), 0f)
        assertEquals(2f, state.getAnimationDuration("idle"), 0f)
        assertFalse(state.hasAnimation("run"))
        assertTrue(state.setAnimation(0, "run", true).isNull)
        state.setAnimation(0, "walk", false)
        assertEquals(Vector2(5f, 20f).toString(), obj.getBonePosition("motion", 0.5f).toString())
        assertEquals(10f, obj.getBonePosition("motion").y, 0f)
        assertEquals("-10.0 -40.0 20.0 40.0", obj.getBounds(0).run { "$x $y $width $height" })
    }

    @Test
    fun eventsCompleteAndEndFireInSpineOrder() {
        obj.stateData.addEvent("walk", 15, "snd")
        listen(state.setAnimation(0, "walk", false)).runOnComplete { log.add("done") }
        step(0.3f, 0.5f)
        assertEquals(listOf("0", "5step", "5snd", "5step2"), log)
        assertFalse(state.getCurrent(0).isComplete)
        step(0.5f)
        assertTrue(state.getCurrent(0).isComplete)
        state.setAnimation(0, "idle", true)
        step(0f)
        assertEquals(listOf("0", "5step", "5snd", "5step2", "4", "done", "1", "2", "3"), log)
    }

    @Test
    fun queuedEntriesStartAfterTheirPredecessorPlusDelay() {
        state.setAnimation(0, "walk", false)
        state.addAnimation(0, "idle", true, 0.5f)
        step(1.2f)
        assertEquals("walk", state.getCurrent(0).animationName)
        step(0.4f)
        assertEquals("idle", state.getCurrent(0).animationName)
        assertEquals(0.1f, state.getCurrent(0).trackTime, 1e-4f)
        // behind a looping entry: at the end of its current cycle
        state.setAnimation(1, "walk", true)
        step(1.3f)
        state.addAnimation(1, "idle", false, 0f)
        step(0.6f)
        assertEquals("walk", state.getCurrent(1).animationName)
        step(0.2f)
        assertEquals("idle", state.getCurrent(1).animationName)
    }

    @Test
    fun mixKeepsTheReplacedEntryUntilItEnds() {
        obj.defaultMix = 0.5f
        listen(state.setAnimation(0, "walk", true))
        step(0.1f)
        state.setAnimation(0, "idle", true)
        step(0.3f)
        assertEquals(listOf("0", "1"), log)
        step(0.3f)
        assertEquals(listOf("0", "1", "2", "3"), log)
    }

    @Test
    fun timeScaleReverseAndStop() {
        val fast = state.setAnimation(0, "walk", false).apply { timeScale = 2f }
        step(0.49f)
        assertFalse(fast.isComplete)
        step(0.02f)
        assertTrue(fast.isComplete)
        listen(state.setAnimation(0, "walk", false)).setReverse(true)
        step(0.5f, 0.5f)
        assertEquals(listOf("0", "5step2", "5step", "4"), log)
        assertEquals(0f, obj.getBonePosition("motion").x, 1e-4f)
        val held = state.setAnimation(0, "walk", true).apply { trackTime = 0.4f; stop() }
        step(0.5f)
        assertEquals(0.4f, held.trackTime, 0f)
        assertEquals(4f, obj.getBonePosition("motion").x, 1e-4f)
    }
}
