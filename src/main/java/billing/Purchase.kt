/*
 * Reads and writes one store purchase as nested JSON. The outer subscription object holds
 * serviceId and signature, and the inner purchase object holds the product and purchase ids.
 */
package billing

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A store purchase, stored as subscription: {serviceId, signature, purchase: {productId, purchaseId}}. */
class Purchase(var productId: String = "", var purchaseId: String? = null) {
    var serviceId: String? = null
    var signature: String? = null

    fun readJson(parent: JsonObject) {
        val subscription = JsonUtils.getObject(parent, "subscription")
        val purchase = JsonUtils.getObject(subscription, "purchase")
        serviceId = JsonUtils.getString(subscription, "serviceId")
        signature = JsonUtils.getString(subscription, "signature")
        // A missing productId becomes an empty string, while the other missing fields stay null.
        productId = JsonUtils.getString(purchase, "productId") ?: ""
        purchaseId = JsonUtils.getString(purchase, "purchaseId")
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val purchase = HashMap<String, JsonElement>()
        JsonUtils.putString(purchase, "productId", productId)
        JsonUtils.putString(purchase, "purchaseId", purchaseId)
        val subscription = HashMap<String, JsonElement>()
        JsonUtils.putString(subscription, "serviceId", serviceId)
        JsonUtils.putString(subscription, "signature", signature)
        // The inner object is built first so it can be nested under subscription. Putting
        // subscription into parent replaces any subscription entry parent already had.
        subscription["purchase"] = JsonObject(purchase)
        parent["subscription"] = JsonObject(subscription)
    }
}
