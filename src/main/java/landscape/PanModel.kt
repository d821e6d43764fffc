package landscape

import rs.core.event.EventDispatcher

/** Whether the user is panning or zooming the landscape; panStateChanged tells each change. */
class PanModel {
    val panStateChanged = EventDispatcher<Any?>()
    private var panning = false
    private var scaling = false

    fun isPanning(): Boolean = panning

    fun isScaling(): Boolean = scaling

    fun setState(panning: Boolean, scaling: Boolean) {
        // Repeated states are swallowed, so listeners hear only real changes even though the drag
        // listener sets the state on every move.
        if (this.panning == panning && this.scaling == scaling) return
        this.panning = panning
        this.scaling = scaling
        panStateChanged.dispatch(this)
    }

    fun finishEdit() = setState(false, false)
}
