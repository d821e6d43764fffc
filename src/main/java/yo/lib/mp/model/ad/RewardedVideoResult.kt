package yo.lib.mp.model.ad

/** How a rewarded video ended. Ids 2 (cancelled), 5 (no fill or error) and 6 (closed early) grant nothing. */
class RewardedVideoResult(val id: Int) {
    /**
     * Of the ids named here, only REWARDED grants a reward.
     */
    companion object {
        const val REWARDED = 1
        const val NO_FILL = 5
        const val CLOSED_EARLY = 6
    }
}
