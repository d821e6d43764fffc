/*
 * Serves as an ActorTarget whose level is fixed at construction and shown by toString.
 */
package animal

import app.scene.base.ActorTarget
import landscape.LandscapeInfoHelper.LevelId

abstract class TargetScriptAnimal(level: LevelId) : ActorTarget() {
    init {
        this.level = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=${level.key})"
    }
}
