package billing

import json.JsonUtils
import kotlinx.serialization.json.JsonObject

/** A product offered by the store, with its display price. */
class SkuDetails(val productId: String, val price: String?) {
    companion object {
        /** null when the object has no productId. */
        fun fromJson(json: JsonObject): SkuDetails? {
            val id = JsonUtils.getString(json, "productId") ?: return null
            // price is optional and stays null when absent.
            return SkuDetails(id, JsonUtils.getString(json, "price"))
        }
    }
}
