package landscape

import ads.RewardedVideoController
import me.AppWindowBase
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Control
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Shows the current landscape. Setting another landscape swaps the display, attaches the new one when
 * the nest is on stage, fires onLandscapeChange and then disposes the old one.
 */
class LandscapeNest(val context: LandscapeContext) : Container() {
    val onLandscapeChange = EventDispatcher<LandscapeChangeEvent>()
    private val touchController = TouchController()
    private val gestureController = GestureController()
    private val dialogController = DialogController()
    private val panelStack = PanelStack()

    /**
     * The field always holds a landscape, never null.
     */
    var landscape: Landscape = Landscape().also { it.context = context }
        set(value) {
            val old = field
            // Setting the same instance again would dispose the current landscape.
            if (old === value) return
            // The old landscape is detached before its display is removed.
            old.detach()
            removeChild(old.children.getDob())
            field = value
            show(value)
            onLandscapeChange.dispatch(LandscapeChangeEvent(old, value))
            // The old landscape is disposed last, so change listeners can still use it.
            old.dispose()
        }

    init {
        name = "LandscapeNest"
        // Touches on the landscape reach the nest's touch and gesture controllers.
        isInteractive = true
        show(landscape)
    }

    private fun show(l: Landscape) {
        // A disposed landscape's context is not replaced.
        if (!l.isDisposed) l.context = context
        l.init()
        addChild(l.children.getDob())
        // The size is applied before attach, so parts attach with the nest's size.
        l.setSize(width, height)
        // Off stage, attaching waits for doStageAdded.
        if (isOnStage()) {
            l.attach()
            l.setPlay(true)
        }
    }

    fun getTouchController(): TouchController = touchController

    fun getGestureController(): GestureController = gestureController

    fun getDialogController(): DialogController = dialogController

    fun getPanelStack(): PanelStack = panelStack

    /**
     * The height of the nest that the screen's bottom bars leave in view; the top panel of the
     * stack spans the nest's width at the bottom of it.
     */
    fun setVisibleHeight(value: Int) {
        // Without a top panel that is a Control, nothing moves.
        val panel = panelStack.getTop() as? Control ?: return
        panel.width = width
        panel.validate()
        panel.x = 0f
        // The panel's bottom sits at the visible height, e.g. 800 and a panel 120 high give y =
        // 680.
        panel.y = value - panel.height
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        landscape.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscape.attach()
        landscape.setPlay(true)
    }

    override fun doStageRemoved() {
        // Detaching also stops play through LandscapePart.detach.
        landscape.detach()
        super.doStageRemoved()
    }

    override fun handleMotion(e: RsMotionEvent) {
        // Both controllers see every event before the children do.
        touchController.onMotion(e)
        gestureController.onMotion(e)
        super.handleMotion(e)
    }

    /** Two taps within 300 ms dispatch onDoubleTouch; a listener may consume the event. */
    class TouchController {
        val onDoubleTouch = EventDispatcher<Event?>()
        /**
         * Starting at -1000 keeps a first press at time 0 from counting as a second tap.
         */
        private var lastDownMs = -1000L

        fun onMotion(e: RsMotionEvent) {
            if (e.getAction() != 0) return
            val t = e.timeMs
            if (t - lastDownMs < 300) {
                // The reset makes a third quick tap start a new pair rather than fire again.
                lastDownMs = -1000L
                onDoubleTouch.dispatch(e)
            } else lastDownMs = t
        }
    }

    /** The panels shown over the landscape; the last pushed is on top. */
    class PanelStack {
        private val panels = ArrayList<Any>()

        fun push(panel: Any) {
            // Pushing a panel again moves it to the top without duplicating it.
            panels.remove(panel)
            panels.add(panel)
        }

        fun remove(panel: Any) = panels.remove(panel)

        fun getTop(): Any? = panels.lastOrNull()
    }

    /** Makes the dialogs of the landscape screen; the window plays their videos. */
    class DialogController {
        var window: AppWindowBase? = null
        var openDialog: RewardedVideoDialog? = null

        fun createRewardedVideoDialog(title: String, text: String, kind: Int): RewardedVideoDialog =
            RewardedVideoDialog(title, text, kind, RewardedVideoController(checkNotNull(window)), this)
    }
}
