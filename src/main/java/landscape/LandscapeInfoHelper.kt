package landscape

import app.scene.base.Target
import level.LevelStore

/**
 * One depth level of the village: its z, x bounds, gates (targets whose rules lead up or down a level) and the clips
 * that carry an actor to the level above or below.
 */
class LandscapeInfoHelper(
    val levelId: LevelId,
    val z: Float,
    val bounds: Bounds,
    private val gateList: List<Target> = emptyList(),
    val upperTransition: Transition? = null,
    val lowerTransition: Transition? = null,
) {
    /** Levels from near to far: exit 3 leads up (farther), 4 down. */
    enum class LevelId {
        UNDEF, ROAD, BENCH, TREE, BACKYARD;

        /**
         * The code is the ordinal, so reordering the entries changes codes and neighbours.
         */
        val code get() = ordinal
        val key get() = name.lowercase()

        /**
         * BENCH leads up to TREE and down to ROAD. Up from BACKYARD, down from ROAD, any exit from
         * UNDEF, or an exit other than 3 or 4 gives UNDEF.
         */
        fun neighbor(exit: Int): LevelId = when {
            this == UNDEF -> UNDEF
            exit == 3 && this != BACKYARD -> entries[ordinal + 1]
            exit == 4 && this != ROAD -> entries[ordinal - 1]
            else -> UNDEF
        }

        companion object {
            /**
             * The match is against the lowercased name; an unknown id gives UNDEF.
             */
            fun fromId(id: String) = entries.firstOrNull { it.key == id } ?: UNDEF
        }
    }

    class Bounds(val start: Float, val end: Float)

    /** from: the clip that moves the actor; to: whether it faces the other way at the end. */
    class Transition(val from: String, val to: Boolean)

    /**
     * store must be set before upperLevel or lowerLevel is read.
     */
    internal lateinit var store: LevelStore

    val upperLevel get() = store[levelId.neighbor(3)]
    val lowerLevel get() = store[levelId.neighbor(4)]

    fun gates() = gateList

    /** The x of the level's end on side (1 left, 2 right). */
    fun xFor(side: Int) = if (side == 1) bounds.start else bounds.end
}
