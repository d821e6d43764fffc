package controller

import appview.AppView
import landscape.Landscape
import landscape.LandscapeNest
import landscape.LandscapeViewController
import model.LandscapeModel
import yo.lib.mp.gl.landscape.context.LandscapeContext

/** Puts a landscape into a screen's nest and keeps the screen's landscape model on it. */
class LandscapeController(view: AppView, val nest: LandscapeNest, private val context: LandscapeContext) {
    private val viewController = LandscapeViewController(nest)

    fun getModel(): LandscapeModel = context.model

    fun getViewController(): LandscapeViewController = viewController

    fun attach(landscape: Landscape) {
        // The nest gets the landscape before the model's id changes.
        nest.landscape = landscape
        // A landscape without info leaves an empty id in the model.
        context.model.landscapeId = landscape.info?.id ?: ""
    }

    /**
     * Disposes only the view controller. The nest keeps its landscape.
     */
    fun dispose() = viewController.dispose()
}
