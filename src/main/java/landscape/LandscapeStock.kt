package landscape

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.ResourceAtlas
import rs.lib.mp.pixi.TextureProvider
import support.AssetLocator

/** The landscapes' shared symbols ("YoBalloon", "Heart"): assets landscape/stock.png and its frame table. */
class LandscapeStock(private val renderer: Renderer) {
    /** Loaded on first use (the atlas is tiny); null when it cannot be read. */
    val spriteTree: TextureProvider? by lazy {
        // isSuccess is read right after start(). An atlas still loading counts as unreadable, and
        // since lazy runs once, that null is kept.
        val task = ResourceAtlas(renderer, AssetLocator("landscape/stock.png"), AssetLocator("landscape/stock.txt"))
        task.start()
        if (task.isSuccess) task.getAtlas() else null
    }
}
