package yo.lib.mp.model

import rs.core.event.Signal
import yo.lib.mp.model.billing.BillingModel

/**
 * The licence: unlimited only with a purchase the billing service returned (or a temporary unlock
 * where temporary unlimited applies, which it never does here). No key or coupon unlocks it.
 */
class LicenseManager {
    val onChange = Signal()
    private var unlimited = false
    val toCheckRustorePurchasesInPlay = false
    val isPlayBillingBlockedEstimation = false
    val isRussiaAccountEstimation = false
    val isBelarusAccountEstimation = false
    val discountPercent = 0
    val yearDiscountId: String? = null

    val billingModel: BillingModel?
        get() = YoModel.billingModel

    fun isFree() = !unlimited

    /** The forecast days a free licence shows (badge text); -1 when not free. */
    fun getLimitedDaysCount() = if (isFree()) FREE_FORECAST_DAYS else -1

    fun isTemporaryUnlimitedRu() = false

    /**
     * Always false, so a built-in premium landscape is never let through by this check.
     */
    fun allNativeLandscapesAllowed() = false

    fun updateUnlimited() {
        val model = YoModel.billingModel
        // isTemporaryUnlimitedRu() is always false, so only a subscription makes the licence
        // unlimited.
        val value = model.isUnlimitedSubscribed || (model.isTemporaryUnlocked && isTemporaryUnlimitedRu())
        // onChange is dispatched only when the value actually flips.
        if (value == unlimited) return
        unlimited = value
        onChange.dispatch()
    }

    companion object {
        const val FREE_FORECAST_DAYS = 3
    }
}
