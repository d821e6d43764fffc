/*
 * Actor target fixed to navigation node 2 on side 1, scripted by GoHouseTask.
 */
package app.scene.base

import app.spine.SpineActor
import app.scene.base.ActorScript

class GoHouseTarget : ActorTarget() {
    init {
        nodeId = 2
        side = 1
    }

    override fun createTask(spineActor: SpineActor): ActorScript {
        return GoHouseTask(spineActor)
    }
}
