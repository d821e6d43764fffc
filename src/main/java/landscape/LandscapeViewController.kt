package landscape

import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * The framing (pan and zoom) of the shown landscape, per orientation. A built-in landscape keeps no
 * framing (mode "none"); another keeps it in its info (mode "info"), saved by save().
 */
class LandscapeViewController(private val nest: LandscapeNest) {
    val switched = EventDispatcher<Event>()
    private val commitSignal = Signal()
    private val panModel = PanModel()

    val landscape: Landscape
        get() = nest.landscape

    val threadController: ThreadController
        get() = nest.threadController

    private val changeListener = { e: LandscapeChangeEvent ->
        panModel.finishEdit()
        switched.dispatch(e)
    }

    init {
        nest.onLandscapeChange.add(changeListener)
    }

    fun dispose() = nest.onLandscapeChange.remove(changeListener)

    fun getCommitSignal(): Signal = commitSignal

    fun getPanModel(): PanModel = panModel

    fun requireStage(): Stage = nest.requireStage()

    fun getWidth(): Float = nest.width

    fun getHeight(): Float = nest.height

    fun getMode(): String {
        val info = landscape.info
        return if (info == null || info.isNative()) "none" else "info"
    }

    fun setInfoTransform(orientation: Int, t: LandscapeTransform?) {
        landscape.requireInfo().getOrientationInfo(orientation).transform = t
    }

    /** The manifest's own framing is the default of every user of the landscape: it is written with it. */
    fun setManifestTransform(orientation: Int, t: LandscapeTransform?) {
        setInfoTransform(orientation, t)
        landscape.requireInfo().requestDelta().setManifest(true)
    }

    fun save() {
        landscape.info?.apply()
        commitSignal.dispatch()
    }
}
