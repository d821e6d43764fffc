/*
 * Implements the BannerController hooks for Android without showing any ad: the update, load,
 * resume, pause, visibility and delete hooks do nothing, and doGetWindowWidth reports 0.
 */
package yo.app.view.ads

import adkit.Banner
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import errors.StubError
import platform.ContextProvider
import yo.lib.mp.model.ad.BannerController

class AndroidBannerController(unitId: String, context: Context, androidView: View): BannerController(ContextProvider(context)) {
    var fragment: Fragment? = null
    var orientation = 0

    override fun doGetBanner(): Banner {
        // Any caller asking for a banner gets a StubError, so banner lookups must handle this
        // failure.
        throw StubError()
    }

    override fun doUpdateBanner() {
    }

    override fun doUpdateStub(text: String, promoText: String) {
    }

    override fun doGetWindowWidth(): Int {
        return 0
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
    }

    override fun doLoadBanner() {
    }

    override fun doResume() {
    }

    override fun doPause() {
    }

    override fun doStubVisibleChange(value: Boolean) {
    }

    override fun doDeleteBanner() {
    }
}
