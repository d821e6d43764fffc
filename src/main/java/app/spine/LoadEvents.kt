package app.spine

/** An actor's load callbacks: onLoad ones run right after its skeleton is loaded, then the onReady ones (stage setup). */
class LoadEvents {
    private val load = ArrayList<(SpineActor) -> Unit>()
    private val ready = ArrayList<(SpineActor) -> Unit>()

    fun onLoad(f: (SpineActor) -> Unit) {
        load.add(f)
    }

    fun onReady(f: (SpineActor) -> Unit) {
        ready.add(f)
    }

    /**
     * Every load callback runs before any ready one, whatever the order they were added in.
     */
    fun dispatch(actor: SpineActor) {
        (load + ready).forEach { it(actor) }
    }
}
