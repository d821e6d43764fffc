package me

import rs.lib.mp.pixi.Container

/**
 * The landscape editor's page stack on the GL stage. The first page puts the window into
 * EDIT_LANDSCAPE; back closes the top page and leaves the mode with the last one.
 */
class EditLandscapeController(private val window: AppWindowBase) {
    private val pages = ArrayList<Container>()

    fun pushPage(page: Container) {
        pages.add(page)
        window.screenMode = AppWindowBase.ScreenMode.EDIT_LANDSCAPE
        // The mode switches at once on the caller's thread; the page joins the stage later on the
        // GL thread.
        window.getThreadController().post { window.stage.addChild(page) }
    }

    fun onBackAction(): Boolean {
        // False when no page is open, so back can go to other handlers.
        val page = pages.removeLastOrNull() ?: return false
        if (pages.isEmpty()) window.screenMode = AppWindowBase.ScreenMode.REGULAR
        // The page is disposed on the GL thread after it is removed from the stack.
        window.getThreadController().post { page.dispose() }
        return true
    }
}
