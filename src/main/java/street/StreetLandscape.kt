package street

import app.street.scenery.StreetDecorScene
import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.pixi.Quad
import village.trees.ForestScene

/** A native street landscape: a forest behind, the holiday street decor, and the street's traffic and people. */
class StreetLandscape : Landscape() {
    val forest = ForestScene()
    val decor = StreetDecorScene("street/decor")
    val life = StreetLife()

    override fun doInit() {
        val view = LandscapeView(this, requireInfo().defaultView)
        // each tree: its body and its pot (the snowfall stands in for the body)
        for (tree in forest.parts) for (n in listOf("body", "pot")) tree.getContainer().addChild(Quad().also { it.name = n })
        // Children draw in the order added: the forest at the back, then the decor, then the
        // street life on top.
        view.addChild(forest)
        view.addChild(decor)
        view.addChild(life)
        children.addChild(view)
    }
}
