/*
 * Indexes the levels by levelId and gives each a back-reference to this store.
 */
package level

import landscape.LandscapeInfoHelper
import landscape.LandscapeInfoHelper.LevelId

/** The village's depth levels. */
class LevelStore(levels: List<LandscapeInfoHelper>, private val main: LevelId = LevelId.BENCH) {
    /**
     * A duplicate levelId keeps the last level.
     */
    private val map = levels.associateBy { it.levelId }

    init {
        levels.forEach { it.store = this }
    }

    /**
     * An absent id throws.
     */
    operator fun get(id: LevelId) = map[id] ?: error("No level $id")

    fun mainLevel() = get(main)
}
