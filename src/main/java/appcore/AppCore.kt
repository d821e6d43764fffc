package appcore

import android.app.Application

class AppCore : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ContextHolder.context = this
    }

    companion object {
        private var instance: AppCore? = null

        @JvmStatic
        fun get(): AppCore = instance!!
    }
}
