package activity

/** Listener side of the village TaskQueue for typed listeners. */
object ActivityHub {
    interface Listener<E> {
        fun onEvent(event: E)
    }

    /**
     * payload may be null, and listeners must check its type themselves.
     */
    class Event(val name: String, val payload: Any?)
}
