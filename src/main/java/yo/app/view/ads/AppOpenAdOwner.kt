/*
 * Owns an app-open ad slot that never holds an ad. load and dispose do nothing, getAd returns null
 * and showAd runs its callback at once. pause and resume only log, and only in debug builds.
 */
package yo.app.view.ads

import android.app.Activity
import appcore.AppCore
import rs.core.logTagged
import openad.OpenAdHandle
import platform.AppConfig
import appcore.ContextHolder

class AppOpenAdOwner(){

    var loadTask: AppOpenAdTask? = null
    private var ad: OpenAdHandle? = null

    /**
     * Construction needs AppCore and the platform context; the owner then loads and shows no ad.
     */
    init {
        AppCore.get()
        ContextHolder.context
    }

    /**
     * Fills the placeholders in message from list with String.format, so they must match the
     * arguments; nothing is logged unless AppConfig.isDebug.
     */
    private fun log(message: String, vararg list: Any) {
        if (!AppConfig.isDebug) return
        logTagged(LOG_TAG, message.format(*list))
    }

    fun load() {
    }

    fun showAd(activity: Activity, callback: Runnable) {
        callback.run()
    }

    fun getAd(): OpenAdHandle? {
        return null
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    fun dispose() {
    }

    companion object {
        const val LOG_TAG: String = "AppOpenAdOwner"
    }
}
