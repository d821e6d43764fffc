package distribution

enum class StoreType { PLAY_STORE, BETA, RUSTORE, APPBAZAR, HUAWEI }

/** How this build is distributed (build constants). */
object Distribution {
    /**
     * Fixed at build time. YoCoreModel.store reads it.
     */
    val store = StoreType.PLAY_STORE
    const val isPlayBillingFallbackAllowed = false
    const val isAltBillingAllowed = false
}
