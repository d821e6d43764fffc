package yo.app.view.ads

import android.app.Activity
import appcore.AppCore
import logging.Log
import openad.OpenAdHandle
import platform.AppConfig
import platform.Platform

class AppOpenAdOwner(){

    var loadTask: AppOpenAdTask? = null
    private var ad: OpenAdHandle? = null

    /**
     * Construction always throws NullPointerException after touching AppCore and the platform
     * context, so no instance can be created.
     */
    init {
        AppCore.get()
        Platform.requireContext()
        throw NullPointerException()
    }

    /**
     * Logging is suppressed unless AppConfig.debug is set.
     */
    private fun log(message: String, vararg list: Any) {
        if (!AppConfig.debug) return
        Log.i(LOG_TAG, message, *list)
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
