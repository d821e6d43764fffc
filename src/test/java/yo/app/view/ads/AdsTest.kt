package yo.app.view.ads

import android.app.Activity
import android.view.View
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ad slots outside the window answer no fill: the banner area keeps its stub, the app-open ad is not shown. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun bannerAreaOfAFreeLicenceKeepsItsStub() {
        val context = RuntimeEnvironment.getApplication()
        val banner = AndroidBannerController("unit", context, View(context))
        banner.start()
        assertTrue(banner.isStubVisible)
    }

    @Test
    fun appOpenAdIsNotShown() {
        val owner = AppOpenAdOwner()
        owner.load()
        var closed = false
        owner.showAd(Activity()) { closed = true }
        assertTrue(closed)
        assertNull(owner.getAd())
    }
}
