package activity

import app.scene.base.HumanTarget

/**
 * Every HumanTarget other than GRANDPA falls back to grandma_bench.
 */
object ActivityIds {
    /** The bench activity of a seated human. */
    fun ofHuman(h: HumanTarget) = if (h == HumanTarget.GRANDPA) "grandpa_bench" else "grandma_bench"
}
