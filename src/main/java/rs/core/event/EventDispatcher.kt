package rs.core.event

/**
 * Ordered listener list. dispatch() runs on the caller's thread over a snapshot; a listener removed
 * during a dispatch is not called later in it, and a once-listener is removed before it is called.
 * Removal compares with equals, so bound `::fn` references match.
 */
open class EventDispatcher<T> {
    /**
     * key is what remove and has compare with; for an EventListener it is the listener itself, not
     * its bound onEvent.
     */
    private class Entry<T>(val key: Any, val once: Boolean, val call: (T) -> Unit)

    private val entries = ArrayList<Entry<T>>()

    internal fun put(key: Any, once: Boolean, call: (T) -> Unit) {
        synchronized(entries) { entries.add(Entry(key, once, call)) }
    }

    fun add(l: EventListener<T>) = put(l, false, l::onEvent)
    fun add(f: (T) -> Unit) = put(f, false, f)
    fun addOnce(l: EventListener<T>) = put(l, true, l::onEvent)
    fun addOnce(f: (T) -> Unit) = put(f, true, f)

    fun remove(l: Any) {
        // Removes every entry with that key, so a listener added twice goes with one call.
        synchronized(entries) { entries.removeAll { it.key == l } }
    }

    fun has(l: Any): Boolean = synchronized(entries) { entries.any { it.key == l } }

    fun removeAll() {
        synchronized(entries) { entries.clear() }
    }

    fun dispatch(value: T) {
        // Listeners run outside the lock, so they may add or remove; added ones wait for the next
        // dispatch.
        val snapshot = synchronized(entries) { entries.toTypedArray() }
        for (e in snapshot) {
            // The per-entry check makes removals during dispatch take effect; removing a
            // once-entry claims it, so two threads dispatching at once call it only once.
            val live = synchronized(entries) { if (e.once) entries.remove(e) else entries.contains(e) }
            if (live) e.call(value)
        }
    }

    fun addListener(l: EventListener<T>) = add(l)
    fun addListener(f: (T) -> Unit) = add(f)
    fun subscribe(l: EventListener<T>) = add(l)
    fun subscribe(f: (T) -> Unit) = add(f)
    fun listen(l: EventListener<T>) = add(l)
    fun listen(f: (T) -> Unit) = add(f)
    fun once(l: EventListener<T>) = addOnce(l)
    fun once(f: (T) -> Unit) = addOnce(f)
    fun addOnceListener(l: EventListener<T>) = addOnce(l)
    fun addOnceListener(f: (T) -> Unit) = addOnce(f)
    fun removeListener(l: Any) = remove(l)
    fun unsubscribe(l: Any) = remove(l)
    fun post(value: T) = dispatch(value)
    operator fun plusAssign(l: EventListener<T>) = add(l)
    operator fun minusAssign(l: EventListener<T>) = remove(l)
}

/** A dispatcher without a value; listeners are `() -> Unit`. */
class Signal {
    private val d = EventDispatcher<Unit>()

    /**
     * The function itself is the key, so remove(f) with the same instance works.
     */
    fun add(f: () -> Unit) = d.put(f, false) { f() }
    fun addOnce(f: () -> Unit) = d.put(f, true) { f() }
    fun remove(l: Any) = d.remove(l)
    fun has(l: Any): Boolean = d.has(l)
    fun removeAll() = d.removeAll()
    fun dispatch() = d.dispatch(Unit)

    fun subscribe(f: () -> Unit) = add(f)
    fun addListener(f: () -> Unit) = add(f)
    fun listen(f: () -> Unit) = add(f)
    fun once(f: () -> Unit) = addOnce(f)
    fun unsubscribe(l: Any) = remove(l)
    fun removeListener(l: Any) = remove(l)
}

/** Holds a value; setting a different value dispatches it. */
class StateDispatcher<T>(initial: T) : EventDispatcher<T>() {
    var value: T = initial
        set(v) {
            // Values equal by equals are not dispatched.
            if (field == v) return
            field = v
            dispatch(v)
        }
}
