package landscape

import rs.core.event.Signal
import rs.lib.mp.pixi.Container

/** What the screen sees of a landscape view: its content container and the user's interaction. */
class Viewport(private val content: Container) {
    private val interaction = Interaction()

    fun getContent(): Container = content

    fun getInteraction(): Interaction = interaction

    class Interaction {
        val onAction = Signal()
        var lastActionMs = 0L
            private set

        fun onUserAction() {
            // Wall-clock time, stamped before dispatch, so listeners already see the new
            // lastActionMs.
            lastActionMs = System.currentTimeMillis()
            onAction.dispatch()
        }
    }
}
