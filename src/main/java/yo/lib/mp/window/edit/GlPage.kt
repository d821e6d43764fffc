package yo.lib.mp.window.edit

import i18n.Localization
import landscape.Landscape
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.LayoutContainer
import text.TextField
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** A page of the landscape editor. The host starts and finishes it on the GL thread. */
open class GlPage(val title: String) {
    lateinit var host: EditLandscapeHost
        private set
    val screen: EditScreen
        get() = host.screen
    val landscape: Landscape
        get() = host.landscape

    fun start(host: EditLandscapeHost) {
        // The host is set before anything else because screen and landscape read it, and host is
        // lateinit. Touching either before start throws.
        this.host = host
        doGlStart()
        // Layout runs after doGlStart so it sees whatever the page added there.
        doLayout()
    }

    fun finish() = doGlFinish()

    open fun doGlStart() {}

    open fun doGlFinish() {}

    open fun doLayout() {}
}

/** What editor pages ask of the window: the renderer, and the commands that open Android screens. */
class EditWindow(private val renderer: Renderer, private val commands: Commands) {
    fun interface Commands {
        fun openSkyEraser(landscapeId: String, callback: () -> Unit)
    }

    fun getRenderer() = renderer

    fun getCommands() = commands
}

/** The editor screen on the GL stage: the page title on top, the page's button row and the editor's footer below. */
class EditScreen : Control() {
    val gap = 8f
    private val header = TextField()
    private val footer = LayoutContainer(HorizontalLayout())
    val hContainer = LayoutContainer(HorizontalLayout())
    private var topInset = 0

    init {
        setName("editScreen")
        addChild(header)
        addChild(hContainer)
        addChild(footer)
    }

    fun getHeader(): DisplayObject = header

    fun getFooter(): DisplayObject = footer

    fun setTitle(value: String) = header.setText(value)

    /** Space the page takes under the header. */
    fun setTopInset(value: Int) {
        topInset = value
        // Only marks the layout stale, so the new inset takes effect on the next validation.
        invalidate()
    }

    override fun doLayout() {
        // Both are validated first so that footer.height below is current.
        hContainer.validate()
        footer.validate()
        // For example, a header at y 0 and 30 high, an inset of 40 and the gap of 8 put the row at
        // y 78.
        hContainer.y = header.y + header.height + topInset + gap
        footer.y = height - footer.height
    }
}

/** Opens editor pages for one landscape on its screen. */
class EditLandscapeHost(val win: EditWindow, val landscape: Landscape) {
    val screen = EditScreen()
    val hContainer: LayoutContainer
        get() = screen.hContainer
    val horizonPage = GlPage(Localization.translate("Horizon Level"))
    private var page: GlPage? = null

    fun requireLandscapeId(): String = landscape.requireInfo().id

    /** The page replaces the current one (on the GL thread). */
    fun pushPage(page: GlPage) {
        // The swap is posted to the GL thread and happens after this returns. The page is not
        // current yet when the call ends.
        win.getRenderer().getThreadController().post {
            // The old page is finished before the new one starts. Pushing the same page again
            // finishes it, then starts it again.
            this.page?.finish()
            this.page = page
            screen.setTitle(page.title)
            page.start(this)
        }
    }

    fun requestSave() = LandscapeInfoCollection.apply()
}
