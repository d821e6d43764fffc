package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A node of the landscape scene tree. It owns a display container (added to its parent's), and goes
 * through init (once, when its landscape has a context), attach/detach (while the landscape is shown),
 * play (while the landscape plays) and dispose. Special events go down the tree until one part takes it.
 */
open class LandscapePart(var name: String, val path: String? = null) {
    lateinit var landscape: Landscape
        internal set
    var parent: LandscapePart? = null
        private set
    val parts = ArrayList<LandscapePart>()
    var isInitialised = false
        private set
    var isAttached = false
        private set
    var isDisposed = false
        private set
    private var playing = false
    /**
     * The container takes the name at first use; later renames do not reach it.
     */
    private val dob: Container by lazy { Container().also { it.name = name } }

    fun getDob(): DisplayObject = dob

    open fun getContainer(): Container = dob

    fun getContext(): LandscapeContext = landscape.context

    /** The view this part belongs to (itself for a view). */
    open fun getRootView(): LandscapeView = checkNotNull(parent) { "$name has no view" }.getRootView()

    open fun getVectorScale(): Float = getRootView().getVectorScale()

    fun isContentVisible(): Boolean = getRootView().isContentReady && isAttached

    fun isPlaying(): Boolean = playing

    fun addChild(part: LandscapePart) {
        part.parent = this
        parts.add(part)
        getContainer().addChild(part.getDob())
        // A part added to a bound tree catches up with its landscape's init, attach and play at
        // once.
        if (::landscape.isInitialized) part.bind(landscape)
    }

    fun removeChild(part: LandscapePart) {
        if (!parts.remove(part)) return
        // Removal detaches the part but does not dispose it; the caller still owns it.
        if (part.isAttached) part.detach()
        getContainer().removeChild(part.getDob())
        part.parent = null
    }

    internal fun bind(l: Landscape) {
        landscape = l
        // Copies of parts are iterated, so hooks may add or remove parts safely.
        parts.toList().forEach { it.bind(l) }
        // A late bind catches up with the parent's state, in the order init, attach, play.
        if (l.isInitialised()) init()
        if (parent?.isAttached == true) attach()
        if (parent?.isPlaying() == true) setPlay(true)
    }

    fun init() {
        if (isInitialised) return
        isInitialised = true
        // The parent's doInit runs before its children are initialised.
        doInit()
        parts.toList().forEach { it.init() }
    }

    internal fun attach() {
        // A part that is not initialised never attaches.
        if (isAttached || !isInitialised) return
        isAttached = true
        doAttach()
        parts.toList().forEach { it.attach() }
    }

    internal fun detach() {
        if (!isAttached) return
        // Teardown runs in reverse: play stops first, then the children detach, then this part.
        setPlay(false)
        parts.toList().forEach { it.detach() }
        isAttached = false
        doDetach()
    }

    internal fun setPlay(value: Boolean) {
        // A part plays only while attached; stopping is always allowed.
        if (playing == value || (value && !isAttached)) return
        playing = value
        doPlay(value)
        parts.toList().forEach { it.setPlay(value) }
    }

    /** true when this part or one below it handled the event. */
    fun specialEvent(name: String?): Boolean = doSpecialEvent(name) || parts.toList().any { it.specialEvent(name) }

    fun dispose() {
        if (isDisposed) return
        // Disposing detaches first, and the children are disposed before this part's doDispose.
        detach()
        parts.toList().forEach { it.dispose() }
        isDisposed = true
        doDispose()
        dob.dispose()
    }

    protected open fun doInit() {}
    protected open fun doAttach() {}
    protected open fun doDetach() {}
    protected open fun doPlay(isPlay: Boolean) {}
    protected open fun doSpecialEvent(name: String?): Boolean = false
    protected open fun doDispose() {}
}
