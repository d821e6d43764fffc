package assets

import core.YoStage
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.ResourceAtlas
import rs.lib.mp.pixi.TextureProvider
import support.AssetLocator

/** The global holder of the icons atlas (also the shared sprite library). */
class UiAssets private constructor() {
    private var icons: TextureProvider? = null

    /**
     * Throws IllegalStateException until a task from createLoadTask() has finished successfully.
     */
    fun getIcons(): TextureProvider = checkNotNull(icons) { "Icons atlas not loaded" }

    fun getSpriteTree(): TextureProvider = getIcons()

    /** Loads the icons atlas for the app stage; on success getIcons() serves it. */
    fun createLoadTask(): Task = object : ResourceAtlas(YoStage.getInstance().renderer, AssetLocator(ICONS_PNG), AssetLocator(ICONS_TABLE)) {
        override fun doFinish(e: TaskEvent) {
            // A failed load leaves icons as it was.
            if (isSuccess) icons = getAtlas()
        }
    }

    companion object {
        const val ICONS_PNG = "ui/icons.png"
        const val ICONS_TABLE = "ui/icons.txt"
        private val instance = UiAssets()

        @JvmStatic
        fun getInstance() = instance
    }
}
