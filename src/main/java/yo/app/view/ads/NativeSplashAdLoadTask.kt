/*
 * A splash ad load task that fails when started: doStart finishes with an RsError carrying the
 * translated word Error, so listeners see an error finish and never an ad.
 */
package yo.app.view.ads

import adkit.AdLoader
import i18n.Localization
import rs.core.RsError
import rs.core.task.Task

class NativeSplashAdLoadTask(owner: NativeSplashAdOwner) : Task() {
    private val owner: NativeSplashAdOwner = owner
    private var adLoader: AdLoader? = null
    @JvmField
    var timeoutMs: Long = 0

    override fun doStart() {
        errorFinish(RsError("error", Localization.translate("Error")))
    }
}
