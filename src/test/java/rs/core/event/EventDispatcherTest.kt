/*
 * Checks event dispatch order, one-shot listeners, removal during dispatch, listener identity for
 * function references, and change-only dispatch of state.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EventDispatcherTest {
    private var count = 0
    private fun inc() {
        count++
    }

    @Test
    fun dispatchesInOrderAndOnceListenersOnlyOnce() {
        val d = EventDispatcher<Int>()
        val log = mutableListOf<String>()
        d.add { log += "a$it" }
        d.addOnce { log += "b$it" }
        d.add(EventListener { log += "c$it" })
        d.dispatch(1)
        d.dispatch(2)
        // Listeners run in the order they were added, and the once listener is dropped after its
        // first event.
        assertEquals(listOf("a1", "b1", "c1", "a2", "c2"), log)
    }

    @Test
    fun removalDuringDispatchSkipsTheRemovedListener() {
        val d = EventDispatcher<Unit>()
        val log = mutableListOf<String>()
        val second = EventListener<Unit> { log += "2" }
        d.add(object : EventListener<Unit> {
            override fun onEvent(value: Unit) {
                log += "1"
                // Removing itself and the next listener mid-dispatch skips "2" even in this
                // dispatch, while "3" still runs.
                d.remove(this)
                d.remove(second)
            }
        })
        d.add(second)
        d.add { log += "3" }
        d.dispatch(Unit)
        d.dispatch(Unit)
        assertEquals(listOf("1", "3", "3"), log)
    }

    @Test
    fun boundReferencesRemoveAndStateDispatchesOnlyChanges() {
        val s = Signal()
        s.add(::inc)
        s.dispatch()
        // A second ::inc reference counts as the same listener, so remove finds it.
        s.remove(::inc)
        s.dispatch()
        assertEquals(1, count)
        assertFalse(s.has(::inc))

        val state = StateDispatcher(false)
        val seen = mutableListOf<Boolean>()
        state.add { seen += it }
        // Setting the current value dispatches nothing; only the change from false to true reaches
        // the listener.
        state.value = false
        state.value = true
        state.value = true
        assertEquals(listOf(true), seen)
    }
}
