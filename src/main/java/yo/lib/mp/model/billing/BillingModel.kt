/*
 * Holds the user's billing state (active purchase, license key coupon, temporary unlock flag,
 * chosen service id and pending-change flag) and persists it in the options JSON. The coupon and
 * unlock setters share one order: update the field, invalidate(), apply() to save the options,
 * have the license manager recompute unlimited status, then dispatch onSubscriptionChange.
 * setPurchase follows the same order but involves the license manager only when the subscribed
 * flag flips. readJson restores this state and writeJson emits it together with the attached
 * service's data. The sku getters resolve which product ids to buy from remote config, store type,
 * test builds and discounts.
 */
package yo.lib.mp.model.billing

import billing.BillingServiceIds
import billing.Purchase
import billing.SkuDetails
import platform.AppConfig
import distribution.Distribution
import distribution.StoreType
import errors.ErrorReporter
import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel {
    var onSubscriptionChange = Signal()
    /**
     * Filled by readJson from the saved products array, whereas getSkuDetailsList reads the
     * attached service's list.
     */
    private var storedSkuDetailsList: List<SkuDetails> = emptyList()

    var hasUserTriedIntroductorySubscription = false
    var isUnlimitedSubscribed = false
    /**
     * Raised by purchase changes, by setting a coupon or by enabling the temporary unlock. It is
     * cleared only through applyPendingSubscriptionChange and is persisted as changePending.
     */
    var isSubscriptionChangePending = false
        private set

    var selectedServiceId: String? = null

    var werePurchasesUpdated: Boolean = false

    val licenseKeyCoupon: String?
        get() {
            return _licenseKeyCoupon
        }
    private var _licenseKeyCoupon: String? = null

    val purchase: Purchase?
        get() {
            return _purchase
        }
    private var _purchase: Purchase? = null
    var coupon: String? = null

    val isTemporaryUnlocked: Boolean
        get() = _isTemporaryUnlocked
    private var _isTemporaryUnlocked = false

    /**
     * Set by invalidate() and not cleared in this class, so after the first change every apply()
     * invalidates BillingOptions and saves.
     */
    private var isInvalid = false

    /**
     * For temporary-unlimited RU users, any non-null purchase first turns on the temporary unlock,
     * even when that purchase is then ignored. Passing the current product id again, or null when
     * none is held, returns without saving or dispatching. A different product id, or clearing an
     * existing purchase, persists the change, updates isUnlimitedSubscribed and marks a pending
     * change.
     */
    fun setPurchase(newPurchase: Purchase?) {
        if (YoModel.licenseManager.isTemporaryUnlimitedRu() && newPurchase != null) {
            checkNotNull(YoModel.licenseManager.billingModel).setTemporaryUnlocked( true)
        }
        if (this._purchase == null && newPurchase == null) {
            return
        }
        if (newPurchase != null) {
            if (this._purchase != null) {
                if (this._purchase?.productId == newPurchase.productId) {
                    return
                }
            }
        }
        this._purchase = newPurchase
        invalidate()
        apply()
        updateUnlimitedSubscribed()
        isSubscriptionChangePending = true
        onSubscriptionChange.dispatch()
    }

    /**
     * Reads from the attached service, so it throws while no service is attached.
     */
    fun getSkuDetailsList(): List<SkuDetails> {
        val service = YoModel.billingController.service
        return service.skuDetailsList
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonUtils.putBoolean(parent, "unlockedForPeople", _isTemporaryUnlocked)
        JsonUtils.putString(parent, "licenseKeyCoupon", this._licenseKeyCoupon)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        JsonUtils.putString(parent, "selectedServiceId", selectedServiceId)
        this._purchase?.writeJson(parent)
        val billingController = YoModel.billingController
        // Service data is written only when a service is attached, because service would throw
        // otherwise.
        if (billingController.isServiceAttached) {
            val service = billingController.service
            service.writeJson(parent)
        }
    }

    fun readJson(parent: JsonObject) {
        isSubscriptionChangePending = JsonUtils.getBoolean(parent, "changePending", false)
        _isTemporaryUnlocked = JsonUtils.getBoolean(parent, "unlockedForPeople", false)
        val licenseCoupon = JsonUtils.getString(parent, "licenseKeyCoupon")
        if (isLicenseKeyCoupon(licenseCoupon)) {
            _licenseKeyCoupon = licenseCoupon
        }
        hasUserTriedIntroductorySubscription = JsonUtils.getBoolean(parent, "hasUserTriedIntroductorySubscription", false)
        selectedServiceId = JsonUtils.getString(parent, "selectedServiceId")
        val subscriptionObject = JsonUtils.getObject(parent, "subscription")
        val subscriptionServiceId = JsonUtils.getString(subscriptionObject, "serviceId")
        val purchaseObject = JsonUtils.getObject(subscriptionObject, "purchase")
        if (purchaseObject != null) {
            // run is inline, so the return below leaves readJson entirely. Outside RuStore and
            // AppBazar, a purchase with no signature whose service id is missing, Play or Huawei
            // is reported; the fields read above are already set, but the purchase,
            // isUnlimitedSubscribed and product list keep their previous values.
            run {
                if (Distribution.store != StoreType.RUSTORE && Distribution.store != StoreType.APPBAZAR) {
                    var reportError = false
                    if (subscriptionServiceId == null) {
                        reportError = true
                    }
                    if (subscriptionServiceId == BillingServiceIds.play
                        || subscriptionServiceId == BillingServiceIds.huawei
                    ) {
                        reportError = true
                    }
                    val purchaseSignature = JsonUtils.getString(subscriptionObject, "signature")
                    if (reportError && purchaseSignature == null) {
                        val exception = IllegalStateException("Purchase signature is null")
                        ErrorReporter.report(exception)
                        return
                    }
                }
            }
        }
        // A stored purchase carrying the dummy RuStore id is dropped. isUnlimitedSubscribed then
        // follows whether a purchase survived, without notifying the license manager.
        _purchase = null
        if (purchaseObject != null) {
            val newPurchase = Purchase()
            newPurchase.readJson(parent)
            if (!isDummyPurchase(newPurchase.purchaseId)) {
                _purchase = newPurchase
            }
        }
        isUnlimitedSubscribed = _purchase != null
        val iterator = JsonUtils.getArray(parent, "products")
        val productList = mutableListOf<SkuDetails>()
        if (iterator != null) {
            // Each element is cast to JsonObject, so a non-object entry throws; entries that
            // fromJson returns as null are skipped.
            for (element in iterator) {
                val skuDetails:SkuDetails? = SkuDetails.Companion.fromJson(element as JsonObject)
                if (skuDetails != null) {
                    productList.add(skuDetails)
                }
            }
        }
        storedSkuDetailsList = productList
    }

    /**
     * True only while temporarily unlocked with neither a subscription nor a license key coupon.
     */
    fun isTemporaryUnlimitedUser() =
        _isTemporaryUnlocked && !isUnlimitedSubscribed && licenseKeyCoupon == null

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.save()
    }

    private fun invalidate() {
        isInvalid = true
    }

    /**
     * Setting the same value again does nothing. Clearing the coupon still saves, recomputes and
     * dispatches, but leaves isSubscriptionChangePending unchanged.
     */
    fun setLicenseKeyCoupon(couponCode: String?) {
        if (_licenseKeyCoupon == couponCode) return
        _licenseKeyCoupon = couponCode
        if (licenseKeyCoupon != null) {
            isSubscriptionChangePending = true
        }
        invalidate()
        apply()
        YoModel.licenseManager.updateUnlimited()
        onSubscriptionChange.dispatch()
    }

    /**
     * Only turning the unlock on raises the pending flag; turning it off still saves, recomputes
     * and dispatches.
     */
    fun setTemporaryUnlocked(value: Boolean) {
        if (_isTemporaryUnlocked == value) return
        _isTemporaryUnlocked = value
        if (_isTemporaryUnlocked) isSubscriptionChangePending = true
        invalidate()
        apply()
        YoModel.licenseManager.updateUnlimited()
        onSubscriptionChange.dispatch()
    }

    /**
     * Throws IllegalStateException when no change is pending, so callers check
     * isSubscriptionChangePending first. It does not dispatch onSubscriptionChange.
     */
    fun applyPendingSubscriptionChange() {
        check(isSubscriptionChangePending) { "isSubscriptionChangePending is false" }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    /**
     * Only a flip of the flag reaches the license manager.
     */
    private fun updateUnlimitedSubscribed() {
        val subscribed = purchase != null
        if (isUnlimitedSubscribed == subscribed) return
        isUnlimitedSubscribed = subscribed
        YoModel.licenseManager.updateUnlimited()
    }

    companion object {
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_YEARLY = "unlimited_yearly"

        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"

        const val YEARLY_40_OFF = "yearly_40_off"



        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val PAR_DUMMY_RUSTORE_PURCHASE_ID = "c40c5697-12f5-434a-9fbb-04d875a63e92"
        /**
         * Accepts five groups of four hex digits joined by hyphens, in any letter case, with
         * surrounding whitespace allowed. matches() needs the whole string to fit, so "
         * 1a2b-3c4d-5e6f-7a8b-9c0d " passes but a group of three digits fails.
         */
        private val LICENSE_KEY_REGEXP = Regex("\\s*[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}\\s*", RegexOption.IGNORE_CASE)

        fun isLicenseKeyCoupon(value: String?): Boolean {
            // license key regexp
            if (value == null) return false
            return LICENSE_KEY_REGEXP.matches(value)
        }

        fun isDummyPurchase(purchaseId: String?): Boolean {
            return purchaseId == PAR_DUMMY_RUSTORE_PURCHASE_ID
        }
    }

    /**
     * The Huawei promo coupon overrides everything, giving YEARLY_40_OFF in test builds. Otherwise
     * the remote id, test override and UNLIMITED_YEARLY default resolve as in
     * BillingController.collectProductIds, but with no error report and without dropping an empty
     * string. Any nonzero discountPercent then swaps the result for the license manager's
     * yearDiscountId, or YEARLY_40_OFF when that is null.
     */
    val yearlySku: String
        get() {
            val usePromo40FirstYearCoupon = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
            if (usePromo40FirstYearCoupon) {
                return if (AppConfig.isTest) {
                    YEARLY_40_OFF
                } else {
                    HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
                }
            }
            var yearSku = YoModel.remoteConfig.getString("year_sku")
            if (Distribution.store == StoreType.RUSTORE && AppConfig.isTest) {
                yearSku = TEST_DAY_SUBSCRIPTION_ID
            }
            if (Distribution.store == StoreType.APPBAZAR && AppConfig.isTest) {
                yearSku = "test_day_16"
            }
            if (yearSku == null) {
                yearSku = UNLIMITED_YEARLY
            }
            val currentLicenseManager = YoModel.licenseManager
            val currentDiscount = currentLicenseManager.discountPercent
            val currentYearDiscountId = currentLicenseManager.yearDiscountId ?: YEARLY_40_OFF
            return if (currentDiscount == 0) yearSku else currentYearDiscountId
        }

    /**
     * Unlike collectProductIds, an empty remote value is returned as it is rather than omitted.
     */
    val monthlySku: String
        get() {
            var monthSku = YoModel.remoteConfig.getString("month_sku")
            if (monthSku == null) monthSku = UNLIMITED_MONTHLY
            return monthSku
        }

    /**
     * Test builds use the test in-app id, which findPurchase also recognises.
     */
    val lifetimeSku: String
        get() {
            return if (!AppConfig.isTest) {
                UNLIMITED_LIFETIME
            } else {
                "test_inapp_39"
            }
        }
}
