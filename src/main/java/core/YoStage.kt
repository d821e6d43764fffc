package core

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

/** The app's stage; getInstance() is the last one created. */
class YoStage(renderer: Renderer) : Stage(renderer) {
    init {
        // Each new stage replaces the instance that getInstance() returns.
        instance = this
    }

    companion object {
        private var instance: YoStage? = null

        @JvmStatic
        fun getInstance(): YoStage = checkNotNull(instance) { "No stage yet" }
    }
}
