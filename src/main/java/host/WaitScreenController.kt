/*
 * start subscribes to the stage's resize signal and sizes the splash to the stage; each resize
 * sizes it again, and once the screen is disposed the next resize unsubscribes instead. WaitScreen
 * fills itself with a background quad and holds one page, kept centred. A new page disposes the
 * previous one. WaitPage shows "..." until setLocationId finds a name, then asks its WaitScreen
 * parent to centre it again.
 */
package host

import location.LocationInfoCollection
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Renderer
import text.FontStyle
import text.TextField
import text.TextFieldFactory
import yo.lib.mp.model.YoModel

/** The GL splash shown while the window preloads: a full-stage colour with a page that names the location. */
class WaitScreenController(private val renderer: Renderer) {
    var debugName = ""
    private val screen = WaitScreen()
    /**
     * Kept in a field so the very same listener can be removed later.
     */
    private val resizeListener: (Any?) -> Unit = { layout() }

    fun getScreen(): WaitScreen = screen

    fun start() {
        renderer.getStage().getOnResize().add(resizeListener)
        layout()
    }

    private fun layout() {
        val stage = renderer.getStage()
        // The subscription ends lazily: a disposed screen is not resized, and the listener removes
        // itself.
        if (screen.isDisposed()) {
            stage.getOnResize().remove(resizeListener)
            return
        }
        screen.setSize(stage.width, stage.height)
    }

    class WaitScreen : Container() {
        private val background = Quad()
        private var page: WaitPage? = null

        init {
            name = "waitScreen"
            addChild(background)
        }

        /** The window mode: a TV window waits on black. */
        fun setMode(mode: Int) {
            background.color = if (mode == 3) 0 else 0x117eb1
        }

        /**
         * Throws IllegalStateException when the UI manager has no font style; requireStage needs
         * the screen to be on a stage.
         */
        fun createPage(): WaitPage = WaitPage(checkNotNull(requireStage().getUiManager().getFontStyle()))

        fun setPage(value: WaitPage) {
            page?.dispose()
            page = value
            addChild(value)
            // Centred on the current size, e.g. an 800 by 600 screen and a 200 by 50 page put the
            // page at 300, 275.
            layoutPage()
        }

        fun getCurrentPage(): WaitPage? = page

        override fun setSize(w: Float, h: Float) {
            super.setSize(w, h)
            background.setSize(w, h)
            layoutPage()
        }

        internal fun layoutPage() {
            val page = page ?: return
            page.x = (width - page.width) / 2
            page.y = (height - page.height) / 2
        }
    }

    class WaitPage(fontStyle: FontStyle) : Container() {
        private val text: TextField = TextFieldFactory.create(fontStyle)

        init {
            name = "waitPage"
            text.alignment = 1
            text.setText("...")
            addChild(text)
        }

        fun setLocationId(locationId: String) {
            // An id that does not resolve, or a location not in the collection, leaves "...".
            val resolved = YoModel.locationManager.resolveId(locationId)
            val info = resolved?.let { LocationInfoCollection.find(it) }
            text.setText(info?.name ?: "...")
            (parent as? WaitScreen)?.layoutPage()
        }
    }
}
