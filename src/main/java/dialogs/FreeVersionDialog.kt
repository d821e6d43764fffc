package dialogs

import android.app.Activity
import android.app.AlertDialog
import i18n.Localization

/** Warns that the free edition is installed as well as this one. */
object FreeVersionDialog {
    /**
     * The button has no listener, so it only dismisses the dialog.
     */
    fun create(activity: Activity): AlertDialog = AlertDialog.Builder(activity)
        .setMessage(Localization.translate("The free edition of the app is also installed. You may uninstall it."))
        .setPositiveButton(Localization.translate("OK"), null)
        .create()
}
