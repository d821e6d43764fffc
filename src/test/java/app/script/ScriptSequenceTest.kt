/*
 * Uses a Step that logs when it starts and when it ticks to check that ScriptSequence runs its
 * scripts in order, ticks only the current one, ends once, and spreads cancellation both up and
 * down. It also checks that ScriptBase.Wrapper finishes along with the script it wraps.
 */
package app.script

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScriptSequenceTest {
    private val log = ArrayList<String>()

    private inner class Step(val name: String) : ScriptBase() {
        override fun doStart() {
            log.add("start $name")
        }

        override fun tick(deltaMs: Long) {
            log.add("tick $name")
        }
    }

    @Test
    fun runsScriptsInOrderAndEndsOnce() {
        val a = Step("a")
        val b = Step("b")
        val seq = ScriptSequence(a, b)
        seq.onFinish { log.add("end ${it.isCancelled}") }
        seq.start()
        // Only the current script is ticked, so this tick reaches a and not b.
        seq.tick(16)
        a.finish()
        // The repeated finish of a is ignored, so b starts only once.
        a.finish()
        seq.tick(16)
        b.finish()
        // b's finish has already ended the sequence, so this extra finish() adds no second "end"
        // entry.
        seq.finish()
        assertEquals(listOf("start a", "tick a", "start b", "tick b", "end false"), log)
        assertTrue(seq.isFinished && !seq.isRunning)
    }

    @Test
    fun cancelGoesBothWays() {
        val a = Step("a")
        val seq = ScriptSequence(a, Step("b"))
        seq.start()
        seq.cancel()
        assertTrue(a.isCancelled)
        val c = Step("c")
        val seq2 = ScriptSequence(c, Step("d"))
        seq2.start()
        // Cancelling a child cancels its sequence, and d never starts.
        c.cancel()
        assertTrue(seq2.isCancelled)
        assertEquals(listOf("start a", "start c"), log)
    }

    @Test
    fun wrapperEndsWithTheScriptItStandsFor() {
        val a = Step("a")
        val w = ScriptBase.Wrapper(a)
        w.start()
        assertFalse(w.isFinished)
        a.cancel()
        // The wrapper finishes without being cancelled, even though the script it wraps was
        // cancelled.
        assertTrue(w.isFinished && !w.isCancelled)
        // Wrapping a script that has already ended finishes as soon as start() is called.
        val done = ScriptBase.Wrapper(a).apply { start() }
        assertTrue(done.isFinished)
    }
}
