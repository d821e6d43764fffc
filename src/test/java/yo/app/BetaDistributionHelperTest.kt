package yo.app

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.microsoft.appcenter.AppCenter
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import screen.BaseFragment
import yo.lib.mp.model.RemoteConfig
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class BetaDistributionHelperTest {

    private fun startAppCenter(warn: Boolean, beforeTheCheck: (BaseFragment) -> Unit = {}) {
        @Suppress("UNCHECKED_CAST")
        val values = RemoteConfig::class.java.getDeclaredField("values").apply { isAccessible = true }
            .get(YoModel.remoteConfig) as MutableMap<String, String>
        // Remote config values are strings, so the flag is "true" or "false".
        values["warn_firebase_distribution"] = warn.toString()
        // Keeps AppCenter off the network while it starts.
        AppCenter.setNetworkRequestsAllowed(false)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BaseFragment()
        // commitNow attaches the fragment before initAppCenter uses it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "main").commitNow()
        BetaDistributionHelper.initAppCenter(fragment)
        // The hook runs before the main looper idles, so before the posted notice check.
        beforeTheCheck(fragment)
        // Runs the work posted by initAppCenter, including the notice.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun betaBuildStartsAppCenterAndShowsNoticeWhenRemoteConfigSays() {
        startAppCenter(true)
        assertTrue(AppCenter.isConfigured())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun noNoticeByDefault() {
        startAppCenter(false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun noNoticeOnceTheScreenIsLeft() {
        // Removing the fragment before the looper runs means the notice never shows.
        startAppCenter(true) { it.parentFragmentManager.beginTransaction().remove(it).commitNow() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
