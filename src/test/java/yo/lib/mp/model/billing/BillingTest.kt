/*
 * Tests licensing on top of the billing stub, whose services hold no purchases except those a test
 * adds. The license follows what the last refresh returned. A stored purchase and a coupon survive
 * a JSON round trip. A premium landscape with its trial used up resolves to the default landscape.
 * Purchases are written with Purchase.writeJson, so readJson sees the stored shape.
 */
package yo.lib.mp.model.billing

import billing.Purchase
import host.NoPurchaseBillingService
import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtil
import yo.lib.mp.model.ModelTests
import yo.lib.mp.model.ModelTests.json
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Before
    fun setUp() = ModelTests.setUp()

    /**
     * Serializes a yearly-unlimited purchase, with service id and signature set, into the
     * JsonObject form that BillingModel.readJson takes.
     */
    private fun signedPurchase(): JsonObject {
        val m = HashMap<String, JsonElement>()
        Purchase(BillingModel.UNLIMITED_YEARLY, "p1").also { it.serviceId = "play"; it.signature = "sig" }.writeJson(m)
        return JsonObject(m)
    }

    @Test
    fun licenceStaysFreeUntilTheServiceReturnsAPurchase() {
        ModelTests.run(YoModel.loadTask)
        val controller = YoModel.billingController
        val license = YoModel.licenseManager
        // A stored purchase counts until the service's refresh, which returns none.
        YoModel.billingModel.readJson(signedPurchase())
        license.updateUnlimited()
        assertFalse(license.isFree())
        // NoPurchaseBillingService.refreshPurchases hands back its own purchases list, which is
        // empty here, so the stored purchase is dropped and the license turns free.
        controller.requestPurchases(true)
        assertNull(YoModel.billingModel.purchase)
        assertTrue(license.isFree())
        val service = controller.service as NoPurchaseBillingService
        // addTestPurchase only appends to that list. The next forced refresh returns the purchase
        // and the license becomes paid; clearing the list reverses this.
        service.addTestPurchase(Purchase(BillingModel.UNLIMITED_YEARLY, "p2"))
        controller.requestPurchases(true)
        assertFalse(license.isFree())
        service.purchases.clear()
        controller.requestPurchases(true)
        assertTrue(license.isFree())
    }

    @Test
    fun jsonRoundTripKeepsAPurchaseAndNoCouponUnlocks() {
        val model = YoModel.billingModel
        // Copies the purchase map so that a coupon key can be added beside it before reading.
        val stored = HashMap(signedPurchase())
        JsonUtils.putString(stored, "licenseKeyCoupon", "1234-5678")
        model.readJson(JsonObject(stored))
        val written = HashMap<String, JsonElement>()
        model.writeJson(written)
        // After writing and reading back, the purchase is kept but the 1234-5678 coupon comes back
        // null.
        model.readJson(JsonObject(written))
        assertEquals(BillingModel.UNLIMITED_YEARLY, model.purchase?.productId)
        assertNull(model.licenseKeyCoupon)
        // A coupon of the key's shape is kept, but no key server exists: it grants nothing.
        model.readJson(json("""{"licenseKeyCoupon":"abcd-1234-abcd-1234-abcd"}"""))
        YoModel.licenseManager.updateUnlimited()
        assertEquals("abcd-1234-abcd-1234-abcd", model.licenseKeyCoupon)
        assertTrue(YoModel.licenseManager.isFree())
    }

    @Test
    fun premiumLandscapeFallsBackToTheDefaultOnceItsTrialRanOut() {
        val info = LandscapeInfo("/landscapes/premium")
        info.manifest = LandscapeManifest(json("""{"premium":true}"""))
        LandscapeInfoCollection.put(info)
        val manager = YoModel.landscapeManager
        assertEquals(info.id, manager.resolveLandscapeId(info.id))
        // A trial counter of 0 with a timestamp of now makes resolveLandscapeId return
        // NativeLandscapeIds.DEFAULT. Before these were set, it returned the premium id unchanged.
        info.trialDaysCounter = 0
        info.trialTimestamp = TimeUtil.now()
        assertEquals(NativeLandscapeIds.DEFAULT, manager.resolveLandscapeId(info.id))
    }
}
