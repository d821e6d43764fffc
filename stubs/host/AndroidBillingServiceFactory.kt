// Stand-in for the store billing clients (Play, RuStore, Huawei): no store is reachable here, so
// every service answers unpaid: no purchases, no SKU details, purchase flows do nothing. Only a
// test's own call to addTestPurchase() gives it a purchase.
package host

import billing.BillingService
import billing.BillingServiceFactory
import billing.Purchase
import billing.SkuDetails
import kotlinx.serialization.json.JsonElement
import rs.core.RsError
import rs.core.task.Task

class AndroidBillingServiceFactory : BillingServiceFactory {
    override fun createBillingService(id: String): BillingService = NoPurchaseBillingService(id)
}

class NoPurchaseBillingService(override val id: String) : BillingService {
    override val isInAppSupported = false
    override val isDiscountStillGranted = false
    override var onPurchasesUpdatedCallback: (() -> Unit)? = null
    override var onRequestPurchasesCallback: (() -> Unit)? = null
    override val purchases = ArrayList<Purchase>()
    override val skuDetailsList: List<SkuDetails> = emptyList()

    /** For tests only: the next refresh returns this purchase. */
    fun addTestPurchase(purchase: Purchase) {
        purchases.add(purchase)
    }

    override fun setProductIds(ids: List<String>) {}

    override fun start(callback: (Boolean) -> Unit) = callback(true)

    override fun refreshPurchases(force: Boolean, callback: ((List<Purchase>, RsError?) -> Unit)?) {
        callback?.invoke(purchases, null)
        onPurchasesUpdatedCallback?.invoke()
    }

    override fun createSkuDetailsTask(force: Boolean): Task = object : Task() {
        override fun doStart() = errorFinish(RsError("billing", "No store: no SKU details"))
    }

    override fun openSubscriptionPage(productId: String) {}

    override fun writeJson(parent: MutableMap<String, JsonElement>) {}
}
