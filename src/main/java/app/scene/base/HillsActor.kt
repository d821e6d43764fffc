/*
 * Adds one child per entry in HillData.heights, named by a 1-based index. Entries 0 and 1 get the
 * dedicated Hill1Actor and Hill2Actor; every other entry becomes a flat HillActor with that height
 * as baseHeight.
 */
package app.scene.base

import hills.HillActor
import landscape.LandscapeGroup

class HillsActor : LandscapeGroup("hills") {
    init {
        for (i in HillData.heights.indices) {
            val height = HillData.heights[i]
            val name = "hill${i + 1}"
            if (name == "hill1") {
                addChild(Hill1Actor(height))
                continue
            }
            if (name == "hill2") {
                addChild(Hill2Actor(height))
                continue
            }
            val hillActor = HillActor("hill${i + 1}", height)
            hillActor.baseHeight = height
            hillActor.isFlat = true
            addChild(hillActor)
        }
    }
}
