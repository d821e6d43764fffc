/*
 * Starts App Center analytics, crash reporting and distribution for beta builds, and can ask beta
 * users to sign up for a new update channel. initAppCenter starts the SDK for the fragment's
 * application, turns Distribute on and queues BetaWarningTask through AppHost.async. The task
 * reads remote config flags and, if the fragment still has an activity, calls showBetaNotice. That
 * dialog's Sign up button opens getBetaUrl through UrlLauncher. installBillingServiceFactory is
 * separate from this flow and only registers the Android billing factory on YoModel.
 */
package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import host.AndroidBillingServiceFactory
import host.AppHost
import i18n.Localization
import rs.core.p
import screen.BaseFragment
import web.UrlLauncher
import yo.app.R
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object BetaDistributionHelper {
    /**
     * Used whenever Localization.isRussian is false; messageRu below is the Russian text shown
     * otherwise.
     */
    private val messageEn = "IMPORTANT: Sign up to new YoWindow-beta updates via Firebase now.\n\nYou will NOT be able to upgrade YoWindow otherwise.\n\nUnfortunately, the current updates via App Center will be shut down by Microsoft soon."
    private val messageRu = "ВАЖНО: Подпишитесь сейчас на обновление бета-версии YoWindow через Firebase.\n\nИначе вы НЕ сможете обновлять YoWindow.\n\nК сожалению, старый способ обновления бета-версии через App Center скоро будет закрыт компанией Microsoft."

    private fun logDistributeState(enabled: Boolean?) {
        p("Distribute enabled=" + enabled)
    }

    fun getBetaUrl(): String {
        return "https://appdistribution.firebase.dev/i/YOUR_INVITE_ID"
    }

    fun installBillingServiceFactory() {
        YoModel.setBillingServiceFactory(AndroidBillingServiceFactory())
    }

    fun initAppCenter(fragment: BaseFragment) {
        AppCenter.start(fragment.requireActivity().application, StoreUtil.getMicrosoftAppcenterAppSecret(),
            Analytics::class.java, Crashes::class.java, Distribute::class.java)
        Distribute.setEnabled(true)
        // isEnabled gives a future, so the state is logged when it completes, possibly after
        // initAppCenter has returned.
        Distribute.isEnabled().thenAccept {
            logDistributeState(it)
        }

        // The warning check runs asynchronously after App Center starts; it calls requireActivity,
        // so it skips the notice if the fragment is detached by then.
        AppHost.async(BetaWarningTask(fragment))
    }

    fun showBetaNotice(activity: Activity) {
        val dialogBuilder = AlertDialog.Builder(activity)
        // The title, message and button text each pick Russian or English by the same isRussian
        // check.
        dialogBuilder.setTitle(if (Localization.isRussian()) "БЕТА-YoWindow через Firebase" else "YoWindow betas are distributed via Firebase")
        dialogBuilder.setMessage(if (Localization.isRussian()) messageRu else messageEn)
        dialogBuilder.setIcon(R.drawable.ic_yowindow_circle_icon_bitmap)
        // Back or an outside tap closes the dialog without opening the URL.
        dialogBuilder.setCancelable(true)
        dialogBuilder.setPositiveButton(if (Localization.isRussian()) "Подписаться" else "Sign up") {
            dialog, which -> onSignUpClicked(dialog, which) }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * The dialog and button index are ignored; the positive button dismisses the dialog itself.
     */
    private fun onSignUpClicked(dialog: DialogInterface, which: Int) {
        UrlLauncher.openUrl(getBetaUrl())
    }

    class BetaWarningTask(private val fragment: BaseFragment): Runnable {
        override fun run() {
            val yoModel = YoModel
            // For example, blocked=true with warn_firebase_distribution_ru=false gives warn=false
            // even when warn_firebase_distribution is true.
            val blocked = yoModel.licenseManager.isRussiaAccountEstimation || yoModel.licenseManager.isBelarusAccountEstimation;
            var warn = yoModel.remoteConfig.getBoolean("warn_firebase_distribution");
            warn = if (blocked) yoModel.remoteConfig.getBoolean("warn_firebase_distribution_ru") else warn;
            if (fragment.activity == null) return
            if (warn) {
                showBetaNotice(fragment.requireActivity())
            }
        }
    }
}
