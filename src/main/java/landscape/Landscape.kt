package landscape

import assets.UiAssets
import kotlinx.serialization.json.jsonPrimitive
import json.JsonUtils
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.task.AsyncTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureProvider
import seasons.SeasonController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.ActorView
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Base of every landscape: its info, its part tree (children) and its content task. The content is
 * loaded when it is first requested: setContentRequested(true) calls doLoad(contentTask) and starts
 * contentTask. A failed content task loads again on the next request (reload or not: this slice
 * keeps no cache that a reload would bypass), e.g. by LandscapePanel's retry timer.
 */
open class Landscape {
    lateinit var context: LandscapeContext

    var info: LandscapeInfo? = null
        set(value) {
            field = value
            onChange.dispatch(value)
        }

    val onChange = EventDispatcher<Any?>()
    val onActionsChange = EventDispatcher<Any?>()
    val children = LandscapeGroup("landscape")
    val systemMask = SystemMask()
    /**
     * A failed content task may be retried, which setContentRequested does on the next request.
     */
    val contentTask = AsyncTask().also {
        it.name = "Landscape.contentTask"
        it.userCanRetryAfterError = true
    }
    var isContentRequested = false
        private set
    var loadTask: Task? = null
        private set
    var isDisposed = false
        private set
    private var initialised = false
    private var view: LandscapeView? = null
    /**
     * Context changes keep an existing season calendar current.
     */
    private val contextListener = { _: DeltaEvent -> updateSeason() }

    /**
     * The manifest is read only once. With no info yet, the defaults are kept for good, since the
     * lazy value is cached.
     */
    private val seasonLazy = lazy {
        val json = info?.takeIf { it.hasManifest }?.manifest?.toJson()
        val climate = JsonUtils.getString(json, "climate") ?: SeasonController.CONTINENTAL
        SeasonController(JsonUtils.getString(json, "seasons"), landscapeClimate = climate).also {
            // context must be set before first use, or the lateinit access throws.
            it.update(context.momentModel.moment.localTime)
        }
    }

    /**
     * The season calendar: the manifest's "seasons" text (else the location climate's default), shown
     * with the art of the manifest's "climate". Made on first use, so after the info is known.
     */
    val seasonController: SeasonController by seasonLazy

    private fun updateSeason() {
        // The isInitialized check keeps a context event from building the calendar before the info
        // is known.
        if (seasonLazy.isInitialized()) seasonController.update(context.momentModel.moment.localTime)
    }

    fun requireInfo(): LandscapeInfo = checkNotNull(info) { "landscape info missing, $this" }

    fun isInitialised(): Boolean = initialised

    /** Needs the context; the part tree is initialised after doInit(). */
    fun init() {
        // A second call does nothing, so the listener is added once.
        if (initialised) return
        initialised = true
        context.onChange.add(contextListener)
        doInit()
        // The part tree is bound after doInit, so parts made in doInit are initialised with the
        // rest.
        children.bind(this)
    }

    fun setContentRequested(value: Boolean, reload: Boolean) {
        // The flag is recorded even when it is false or the landscape is disposed. Turning it off
        // does not stop a running load.
        isContentRequested = value
        if (!value || isDisposed) return
        val task = contentTask
        // A running task without an error, or a finished task, is left alone.
        if (!task.isStarted) {
            doLoad(task)
            task.start()
        } else if (task.isRunning && task.error != null) {
            // Failed steps cannot restart: a fresh load joins the task, then the error is cleared.
            doLoad(task)
            task.retry()
        }
    }

    /** The task whose progress stands for the content load. */
    fun trackLoadTask(task: Task) {
        loadTask = task
    }

    fun getView(): LandscapeView = checkNotNull(view) { "landscape view missing, $this" }

    var width = 0f
        private set
    var height = 0f
        private set

    /** The nest's size; the view's sky follows it. */
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // Before a view exists, the size is only stored, and setView applies it.
        view?.setSize(width, height)
    }

    internal fun setView(v: LandscapeView) {
        view = v
        v.setSize(width, height)
    }

    /** A failed load has no view. */
    fun hasView(): Boolean = view != null

    fun getActorView(): ActorView = getView().getActorView()

    fun getScene(): LandscapeView = getView()

    /** A landscape whose load failed has no view; the user's actions on the screen still go to a viewport. */
    fun getViewport(): Viewport = view?.viewport ?: viewportWithoutView

    /**
     * One viewport is made on first use and shared by every later call.
     */
    private val viewportWithoutView by lazy { Viewport(Container()) }

    fun requireStage(): Stage = children.getDob().requireStage()

    /** The action icons come from the shared sprite library. */
    open fun getSpriteTree(): TextureProvider? = UiAssets.getInstance().getSpriteTree()

    /** The actions that the manifest declares ('@' marks a Full Version one, '#' a hidden one). */
    open fun getActionNames(): List<String> = info?.takeIf { it.hasManifest }?.manifest?.actions?.items?.map { it.jsonPrimitive.content } ?: emptyList()

    /** An action is a special event sent down the part tree. */
    open fun runAction(id: String) {
        children.specialEvent(id)
    }

    internal fun attach() = children.attach()

    internal fun detach() = children.detach()

    fun setPlay(value: Boolean) = children.setPlay(value)

    fun dispose() {
        // dispose is idempotent.
        if (isDisposed) return
        isDisposed = true
        // Cancelling only applies to a task that is still running.
        if (contentTask.isRunning) contentTask.cancel()
        // The context listener exists only if init ran.
        if (initialised) context.onChange.remove(contextListener)
        // The subclass cleans up before the part tree is disposed.
        doDispose()
        children.dispose()
    }

    protected open fun doInit() {}

    protected open fun doLoad(parent: AsyncTask) {}

    protected open fun doDispose() {}
}
