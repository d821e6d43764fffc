package yo.lib.mp.model.ad

import adkit.Banner
import i18n.Localization
import platform.ContextProvider
import yo.lib.mp.model.YoModel

/**
 * The banner area of a free licence. Its stub (a promo text) holds the place until the ad network
 * fills a banner, and only a fill would call doGetBanner() (the Android subclass throws there). The
 * network is a stand-in that never fills, so the stub stays. A paid licence shows neither.
 */
abstract class BannerController(val contextProvider: ContextProvider) {
    /**
     * Set to true only by start(); it stays false for a paid licence.
     */
    var isStubVisible = false
        private set

    /** Called once the window shows its screen: a free licence gets the stub and a banner request. */
    fun start() {
        // A paid licence returns here, so none of the abstract hooks run for it.
        if (!YoModel.licenseManager.isFree()) return
        doUpdateStub(Localization.translate("Full Version"), Localization.translate("No ads"))
        // Set before the hook runs, so a subclass that reads isStubVisible inside
        // doStubVisibleChange sees the new value.
        isStubVisible = true
        doStubVisibleChange(true)
        doLoadBanner()
    }

    protected abstract fun doGetBanner(): Banner
    protected abstract fun doUpdateBanner()
    protected abstract fun doUpdateStub(text: String, promoText: String)
    protected abstract fun doGetWindowWidth(): Int
    protected abstract fun doUpdateBannerContainerHeight(height: Int)
    protected abstract fun doLoadBanner()
    protected abstract fun doResume()
    protected abstract fun doPause()
    protected abstract fun doStubVisibleChange(value: Boolean)
    protected abstract fun doDeleteBanner()
}
