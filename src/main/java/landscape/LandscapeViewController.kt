package landscape

import display.Display
import kotlin.math.abs
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * The framing (pan and zoom) of the shown landscape, per orientation. A built-in landscape keeps no
 * framing (mode "none"); another keeps it in its info (mode "info"), saved by save().
 * A sideways drag on the landscape pans it and a pinch scales it; the pan model reports the edit
 * until Save or Restore ends it.
 */
class LandscapeViewController(private val nest: LandscapeNest) {
    val switched = EventDispatcher<Event>()
    private val commitSignal = Signal()
    private val panModel = PanModel()

    val landscape: Landscape
        get() = nest.landscape

    val threadController: ThreadController
        get() = nest.threadController

    /**
     * A landscape switch ends any edit in progress before listeners hear of the switch.
     */
    private val changeListener = { e: LandscapeChangeEvent ->
        panModel.finishEdit()
        switched.dispatch(e)
    }

    private var pressTransform: LandscapeTransform? = null
    private var pressSpan = 0f

    private val pressListener = EventListener<Any?> {
        // Without a view there is no start framing, and drags are ignored until the next press.
        pressTransform = if (landscape.hasView()) landscape.getActorView().currentTransform else null
        pressSpan = 0f
    }

    private val dragListener = EventListener<RsMotionEvent> { e ->
        val start = pressTransform ?: return@EventListener
        val p = checkNotNull(nest.getGestureController().getLayout()).getPosition()
        val dx = e.getX() - p[0]
        // The first nonzero span seen after the press becomes the base of the pinch.
        if (pressSpan == 0f) pressSpan = e.span
        // Once panning, the edit stays so until finishEdit. A new pan needs a mostly sideways move
        // of more than 10 dp, e.g. over 20 px at density 2.
        val panning = panModel.isPanning() || abs(dx) > abs(e.getY() - p[1]) && abs(dx) > 10 * Display.getDensity()
        // A pinch starts only when both spans are known and differ.
        val scaling = panModel.isScaling() || pressSpan > 0f && e.span > 0f && e.span != pressSpan
        if (!panning && !scaling) return@EventListener
        // The framing before the edit is what Restore goes back to.
        val orientation = requireStage().getOrientation()
        // Only the first edit writes it; later drags leave the stored start alone.
        if (landscape.requireInfo().getOrientationInfo(orientation).transform == null) setInfoTransform(orientation, start)
        val t = LandscapeTransform()
        // Scale is relative to the press: a span of 300 from 200 gives 1.5 × the start scale.
        t.scale = start.scale * (if (pressSpan > 0f && e.span > 0f) e.span / pressSpan else 1f)
        t.pan.data[0] = start.pan.data[0] + if (panning) dx else 0f
        // The vertical pan is never edited and keeps the start's value.
        t.pan.data[1] = start.pan.data[1]
        landscape.getActorView().applyTransform(t)
        panModel.setState(panning, scaling)
    }

    init {
        nest.onLandscapeChange.add(changeListener)
        nest.getGestureController().onPress.add(pressListener)
        nest.getGestureController().onDrag.add(dragListener)
    }

    fun dispose() {
        nest.onLandscapeChange.remove(changeListener)
        nest.getGestureController().onPress.remove(pressListener)
        nest.getGestureController().onDrag.remove(dragListener)
    }

    fun getCommitSignal(): Signal = commitSignal

    fun getPanModel(): PanModel = panModel

    fun requireStage(): Stage = nest.requireStage()

    fun getWidth(): Float = nest.width

    fun getHeight(): Float = nest.height

    fun getMode(): String {
        val info = landscape.info
        // No info counts as native, so no framing is kept.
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

    /** The framing in view is kept as the landscape's own. */
    fun save() {
        // Without a view the stored framing is left as is, but the info is still applied and the
        // commit signal still fires.
        if (landscape.hasView()) landscape.info?.getOrientationInfo(requireStage().getOrientation())?.transform = landscape.getActorView().currentTransform
        landscape.info?.apply()
        commitSignal.dispatch()
    }
}
