package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsPart
import yo.lib.mp.model.YoModel

/** The billing model's section of the options file. */
object BillingOptions : OptionsPart {
    private var json: JsonObject? = null

    /** The billing model changed: the next save writes it. */
    fun invalidate() {
        json = null
    }

    override fun readJson(o: JsonObject?) {
        // The raw section is kept and written back unchanged until invalidate().
        json = o
        if (o != null) YoModel.billingModel.readJson(o)
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        val stored = json
        // While a section is stored, the billing model's current state is not written.
        if (stored != null) m.putAll(stored) else YoModel.billingModel.writeJson(m)
    }
}
