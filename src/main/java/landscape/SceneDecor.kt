package landscape

import rs.lib.mp.pixi.Quad

/** The fixed decoration of a scene. */
object SceneDecor {
    /** Adds the decor at (x, y) of the scene, scaled for depth (m). */
    fun decorate(scene: LandscapeScene, x: Float, y: Float, depth: Float) {
        scene.root().dob.let { root ->
            (root as rs.lib.mp.pixi.Container).addChild(Quad().also {
                it.name = "decor"
                // The position follows the scene's vector scale, which is 1 before init.
                it.x = x * scene.scale()
                it.y = y * scene.scale()
                // Scale falls with depth: 300 m gives 1 and 600 m gives 0.5. A depth of 0 gives
                // infinity.
                it.setScale(300f / depth)
            })
        }
    }
}
