/*
 * Keeps two show times as one OptionsPart of the options file. Each timestamp method stores the
 * current time and then calls Options.save(). readJson and writeJson map the fields to the
 * "psiDisplay" and "psiBuyUnlimited" keys.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import time.TimeUtil
import yo.core.options.Options
import yo.core.options.OptionsPart
import yo.lib.mp.model.long
import yo.lib.mp.model.putNumber

/** When the post-splash ad and the buy-unlimited popup were last shown (ms, 0 = never). */
object AdsSettings : OptionsPart {
    var psiDisplayTimestamp = 0L
        private set
    var psiBuyUnlimitedTimestamp = 0L
        private set

    fun timestampPsiDisplay() {
        // The field is set before Options.save() runs, so a save that writes this part picks up
        // the new time.
        psiDisplayTimestamp = TimeUtil.now()
        Options.save()
    }

    fun timestampPsiBuyUnlimited() {
        psiBuyUnlimitedTimestamp = TimeUtil.now()
        Options.save()
    }

    override fun readJson(o: JsonObject?) {
        psiDisplayTimestamp = o.long("psiDisplay")
        psiBuyUnlimitedTimestamp = o.long("psiBuyUnlimited")
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        m.putNumber("psiDisplay", psiDisplayTimestamp)
        m.putNumber("psiBuyUnlimited", psiBuyUnlimitedTimestamp)
    }
}
