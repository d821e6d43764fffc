package billing

import kotlinx.serialization.json.JsonElement
import rs.core.RsError
import rs.core.task.Task

/** A store's billing client (HOST: the stand-in in stubs/ answers unpaid). */
interface BillingService {
    val id: String
    val isInAppSupported: Boolean
    val isDiscountStillGranted: Boolean
    var onPurchasesUpdatedCallback: (() -> Unit)?
    var onRequestPurchasesCallback: (() -> Unit)?
    /** The purchases of the last refresh. */
    val purchases: List<Purchase>
    val skuDetailsList: List<SkuDetails>

    fun setProductIds(ids: List<String>)

    fun start(callback: (Boolean) -> Unit)

    /** Reloads purchases, then calls [callback] and onPurchasesUpdatedCallback. */
    fun refreshPurchases(force: Boolean, callback: ((List<Purchase>, RsError?) -> Unit)? = null)

    fun createSkuDetailsTask(force: Boolean): Task

    fun openSubscriptionPage(productId: String)

    fun writeJson(parent: MutableMap<String, JsonElement>)
}

/**
 * A fun interface, so a factory can be given as a lambda from service id to service.
 */
fun interface BillingServiceFactory {
    fun createBillingService(id: String): BillingService
}

object BillingServiceIds {
    const val play = "play"
    const val rustore = "rustore"
    const val huawei = "huawei"
}
