package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localization

/** Tells the user that the app could not load; OK closes the screen. */
object LoadErrorDialog {
    fun create(activity: Activity, source: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(Localization.translate("Error"))
            .setMessage(Localization.translate("Landscape load error") + " ($source)")
            .setCancelable(false)
            .setPositiveButton(Localization.translate("OK")) { _, _ -> activity.finish() }
            .create()
}
