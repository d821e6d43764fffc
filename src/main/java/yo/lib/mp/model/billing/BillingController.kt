/*
 * Chooses, caches and switches the billing service for the current store, and gives it the product
 * ids to offer. start() takes the saved or preferred service id, and attach() binds that service
 * and registers onPurchasesUpdated, which reduces the service's purchase list to the model's
 * single Purchase. When the license manager asks for RuStore purchases to be checked in Play, the
 * Play and RuStore services are both obtained through requestService and driven side by side
 * instead of only the attached one. Services live in serviceMap, so each id maps to one instance
 * that later calls reuse.
 */
package yo.lib.mp.model.billing

import billing.BillingService
import billing.BillingServiceIds
import billing.Purchase
import platform.AppConfig
import distribution.Distribution
import distribution.StoreType
import errors.ErrorReporter
import features.Features
import rs.core.log
import rs.core.severe
import rs.core.task.AsyncTask
import rs.core.task.Task
import yo.lib.mp.model.YoModel

class BillingController {
    val model: BillingModel
        get() {
            return YoModel.billingModel
        }

    /**
     * Stays null until the first attach(). Reading service before then throws
     * IllegalStateException through checkNotNull, so code that may run earlier tests
     * isServiceAttached first.
     */
    private var _service: BillingService? = null

    val service: BillingService
        get() {
            return checkNotNull(_service)
        }

    val isServiceAttached: Boolean
        get() = _service != null

    var isStarted = false

    private var serviceMap = mutableMapOf<String, BillingService>()

    /**
     * Builds the list in a fixed order: monthly, yearly, lifetime, sale yearly, then the Huawei
     * discount id. A null remote value falls back to the BillingModel default, while an empty
     * string drops that slot entirely. For example, month_sku "" with year_sku null gives a list
     * that starts with UNLIMITED_YEARLY and also reports an error.
     */
    private fun collectProductIds(): ArrayList<String> {
        val ids = ArrayList<String>()
        var s = YoModel.remoteConfig.getString("month_sku")
        if (s == null) s = BillingModel.UNLIMITED_MONTHLY
        if (s != "") {
            ids.add(s)
        }
        var year = YoModel.remoteConfig.getString("year_sku")
        // Test builds on RuStore and AppBazar replace the remote yearly id, so the null check
        // below can only fire for other stores or for non-test builds.
        if (Distribution.store == StoreType.RUSTORE && AppConfig.isTest) {
            year = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (Distribution.store == StoreType.APPBAZAR && AppConfig.isTest) {
            year = "test_day_16"
        }
        if (year == null) {
            ErrorReporter.report(IllegalStateException("yearSku is null"))
            year = BillingModel.UNLIMITED_YEARLY
        }
        if (year != "") {
            ids.add(year)
        }

        // Lifetime is offered on RuStore regardless of in-app support. Elsewhere it depends on the
        // attached service, so this method needs an attached service.
        if (Distribution.store == StoreType.RUSTORE || service.isInAppSupported) {
            ids.add(model.lifetimeSku)
        }
        var sale = YoModel.remoteConfig.getString("sale_year_sku")
        if (sale == null) sale = BillingModel.YEARLY_40_OFF
        if (sale != "") {
            ids.add(sale)
        }
        if (Distribution.store == StoreType.HUAWEI) {
            ids.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        return ids
    }

    /**
     * Clears the outgoing service's callbacks unless the dual Play/RuStore check is on, in which
     * case the cached services stay wired. It then resets the model's purchase state and persists
     * it through apply().
     */
    private fun detach() {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.onPurchasesUpdatedCallback = null
            service.onRequestPurchasesCallback = null
        }
        model.setPurchase(null)
        model.hasUserTriedIntroductorySubscription = false
        model.werePurchasesUpdated = false
        model.apply()
    }

    val isDiscountStillGranted: Boolean
        get() {
            return service.isDiscountStillGranted
        }

    /**
     * Play Store and beta builds use Play billing unless Play billing is estimated to be blocked
     * and fallback is allowed, in which case they use RuStore. Other stores use RuStore when
     * alternative billing is allowed, Huawei on the Huawei store, and Play otherwise.
     */
    private fun findPreferredServiceId(): String {
        return if (Distribution.store == StoreType.PLAY_STORE || Distribution.store == StoreType.BETA) {
            if (YoModel.licenseManager.isPlayBillingBlockedEstimation && Distribution.isPlayBillingFallbackAllowed) {
                BillingServiceIds.rustore
            } else BillingServiceIds.play
        } else if (Distribution.isAltBillingAllowed) {
            BillingServiceIds.rustore
        } else if (Distribution.store == StoreType.HUAWEI) {
            BillingServiceIds.huawei
        } else BillingServiceIds.play
    }

    @Suppress("KotlinConstantConditions")
    private fun findPurchase(purchases: List<Purchase>): Purchase? {
        var purchase: Purchase? = null
        for (p in purchases) {
            val productId = p.productId
            if (productId.contains( "monthly") || productId.contains( "yearly") ||
                productId == BillingModel.UNLIMITED_LIFETIME && (Distribution.store == StoreType.PLAY_STORE || Distribution.store == StoreType.RUSTORE) ||
                productId == "test_inapp_39" ||
                productId == BillingModel.TEST_DAY_SUBSCRIPTION_ID || productId == "test_day_16"
            ) {
                purchase = p
            }
        }
        return purchase
    }

    /**
     * The new service is fetched before detaching, so detach() still acts on the old one.
     * Reattaching the same id detaches it and then reuses the cached instance.
     */
    fun attach(serviceId: String) {
        val newService = requestService(serviceId)
        if (isServiceAttached) detach()
        _service = newService
        newService.onPurchasesUpdatedCallback = onPurchasesUpdated
        newService.setProductIds(collectProductIds())
    }

    fun openSubscriptionPage(subscription: Purchase) {
        service.openSubscriptionPage(subscription.productId)
    }

    /**
     * In single-service mode the callback receives the attached service's own task. In dual mode
     * it receives an AsyncTask that holds the Play task plus the RuStore task, added by
     * requestSkuDetailsTaskStep with isRuChina false. The caller must start the task it receives.
     */
    fun requestSkuDetailsTask(force: Boolean, callback: (Task) -> Unit) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            val currentService = service
            currentService.setProductIds(collectProductIds())
            callback(currentService.createSkuDetailsTask(force))
            return
        }
        val task = AsyncTask()
        val playService = requestService(BillingServiceIds.play)
        val rustoreService = requestService(BillingServiceIds.rustore)
        playService.setProductIds(collectProductIds())
        task.add(playService.createSkuDetailsTask(force))
        requestSkuDetailsTaskStep(force, rustoreService, task, callback, false)
    }

    /**
     * Does nothing when billing is disabled. Dual mode is only valid on the Play Store, and the
     * check throws otherwise. The RuStore service is created here, but only Play purchases are
     * refreshed.
     */
    fun requestPurchases(force: Boolean) {
        if (!Features.BILLING_ENABLED) return
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.refreshPurchases(force) { _, e ->
                if (e != null) {
                    severe("Purchases load error: " + e.message)
                }
            }
            return
        }
        check(Distribution.store == StoreType.PLAY_STORE)
        val service = requestService(BillingServiceIds.play)
        requestService(BillingServiceIds.rustore)
        refreshServicePurchases(force, service, false)
    }

    /**
     * A saved selectedServiceId overrides the preferred id. In dual mode the Play service is
     * started instead of the attached one and is given the same purchase callback.
     */
    fun start() {
        isStarted = true
        val serviceId = model.selectedServiceId ?: findPreferredServiceId()
        attach(serviceId)
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            val service = requestService(BillingServiceIds.play)
            service.onPurchasesUpdatedCallback = onPurchasesUpdated
            service.start { ok -> onServiceStart(ok) }
            return
        }
        service.start { ok -> onServiceStart(ok) }
    }

    /**
     * On success, only Play Store builds act, by refreshing Play purchases and product ids. On
     * failure, purchases and product details are requested anyway, and the details task is started
     * at once.
     */
    private fun onServiceStart(ok: Boolean) {
        if (ok) {
            if (Distribution.store == StoreType.PLAY_STORE) {
                val playService = requestService(BillingServiceIds.play)
                playService.refreshPurchases(false)
                playService.setProductIds(collectProductIds())
            }
            return
        }
        requestPurchases(false)
        requestSkuDetailsTask(false) { task -> task.start() }
    }

    private fun onUserOriginChange() {
        updateService()
    }

    private fun onPlayCurrencyRubChange(value: String?) {
        log("onPlayCurrencyRubChange(), value=$value, preferred serviceId=" + findPreferredServiceId())
        updateService()
    }

    /**
     * Stored as one lambda instance, so attach() and start() register the same callback. In dual
     * mode on Play it only makes sure both services exist; on any other store check(false) throws.
     */
    private val onPurchasesUpdated: () -> Unit = {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            model.setPurchase(findPurchase(service.purchases))
        } else if (Distribution.store == StoreType.PLAY_STORE) {
            requestService(BillingServiceIds.play)
            requestService(BillingServiceIds.rustore)
        } else {
            check(false)
        }
    }

    // Services are created once per id and cached.
    private fun requestService(serviceId: String): BillingService {
        val existingService = serviceMap[serviceId]
        if (existingService != null) return existingService
        // The factory must be set before the first request for a new id, or checkNotNull throws.
        val service = checkNotNull(YoModel.billingServiceFactory).createBillingService(serviceId)
        serviceMap[serviceId] = service
        return service
    }

    /**
     * Switches only when the user has not chosen a service. A saved selectedServiceId keeps the
     * current attachment even if the conditions read by findPreferredServiceId have changed.
     */
    private fun updateService() {
        val selectedService = model.selectedServiceId
        if (selectedService == null) {
            val preferred = findPreferredServiceId()
            if (service.id != preferred) {
                attach(preferred)
            }
        }
    }

    /**
     * Adds a details task when force is true or isRuChina is false, and passes the task to the
     * callback either way, so the callback runs exactly once.
     */
    private fun requestSkuDetailsTaskStep(force: Boolean, service: BillingService, task: AsyncTask, callback: (Task) -> Unit, isRuChina: Boolean) {
        if (force || !isRuChina) {
            service.setProductIds(collectProductIds())
            task.add(service.createSkuDetailsTask(force))
        }
        callback(task)
    }

    companion object {

        /**
         * Uses the same gate as requestSkuDetailsTaskStep: with isRuChina true and force false,
         * nothing is refreshed.
         */
        private fun refreshServicePurchases(force: Boolean, service: BillingService, isRuChina: Boolean) {
            if (force || !isRuChina) {
                service.refreshPurchases(force)
            }
        }
    }
}
