package hills

import landscape.LandscapePart

/** A hill layer of the village found by name (its display node), set at its height. */
open class HillActor(name: String, height: Float) : LandscapePart(name) {
    var baseHeight = height
    var isFlat = false

    override fun doInit() {
        // A flat hill sits at y 0; any other hill sits at y = -baseHeight.
        getDob().y = if (isFlat) 0f else -baseHeight
    }
}
