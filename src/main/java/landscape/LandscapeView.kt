package landscape

import app.balloon.BalloonLayer
import display.Display
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.core.ActorView
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * One view of a landscape (its default view or another one of the manifest): the root of the parts
 * that draw it, with the sky area they share. The sky holds the balloon layer.
 */
open class LandscapeView(landscape: Landscape, val viewInfo: LandscapeViewInfo) : LandscapePart("view") {
    /** The landscape's content has loaded. */
    val isContentReady: Boolean
        get() = landscape.contentTask.isSuccess
    val viewport = Viewport(getContainer())
    private val skyModel = SkyModel()
    private val overlay = OverlayPart()
    /** Set by the landscape that hosts actors. */
    @get:JvmName("actorViewOrNull")
    var actorView: ActorView? = null

    val renderer: Renderer
        get() = getContext().renderer

    init {
        this.landscape = landscape
        // The balloon layer is added before the overlay, so the veil draws over the balloons.
        addChild(BalloonLayer("balloons", viewInfo.landscapeInfo.id))
        addChild(overlay)
    }

    override fun getRootView(): LandscapeView = this

    /** The landscape's art is drawn at one unit per density-independent pixel. */
    override fun getVectorScale(): Float = Display.getDensity()

    /** A landscape without actors (a photo) gets one for its framing when asked. */
    fun getActorView(): ActorView = actorView ?: ActorView(landscape).also { actorView = it }

    fun getSkyModel(): SkyModel = skyModel

    /**
     * Always 0: the sky is not offset.
     */
    fun getSkyOffset(): Float = 0f

    /** The land line in view pixels; NaN when unknown. */
    open fun getLandY(): Float = Float.NaN

    /**
     * The sky height set by setSize().
     */
    fun getHeightPx(): Float = skyModel.getHeight()

    fun getOverlayPart(): OverlayPart = overlay

    /**
     * The sky and the overlay follow the view size together; the sky dispatches only on a real
     * change.
     */
    fun setSize(width: Float, height: Float) {
        skyModel.setSize(width, height)
        overlay.setSize(width, height)
    }

    override fun doInit() {
        // The view registers with its landscape only at init, not at construction.
        landscape.setView(this)
    }

    /** Downloads `<landscape url>/<file>` into the landscape's server cache folder. */
    fun createFileDownloadTask(file: String): Task = LandscapeServer.createFileDownloadTask(viewInfo.landscapeInfo.id, file)
}
