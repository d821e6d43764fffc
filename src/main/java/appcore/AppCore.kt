/*
 * Publishes the running Application instance when it is created, for get() and ContextHolder, then
 * installs the billing service factory.
 */
package appcore

import android.app.Application
import yo.app.BetaDistributionHelper

class AppCore : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ContextHolder.context = this
        BetaDistributionHelper.installBillingServiceFactory()
    }

    companion object {
        private var instance: AppCore? = null

        /**
         * Throws when called before onCreate has set instance.
         */
        @JvmStatic
        fun get(): AppCore = instance!!
    }
}
