/*
 * Shows each guide as an AlertDialog in the window's activity. Any dismissal, whether by OK, back
 * or cancel, reports the guide finished to the base controller.
 */
package guide

import androidx.appcompat.app.AlertDialog
import app.window.AndroidWindow
import i18n.Localization

/** Shows each guide as a dialog over the window. */
class AndroidGuideController(private val window: AndroidWindow) : GuideController() {
    private var dialog: AlertDialog? = null

    override fun doShow(guide: Guide) {
        val dialog = AlertDialog.Builder(window.activity)
            .setTitle(guide.getTitle())
            .setMessage(guide.getText())
            .setPositiveButton(Localization.translate("OK"), null)
            .setOnDismissListener { finish(guide) }
            .create()
        this.dialog = dialog
        dialog.show()
    }

    override fun doCancel(guide: Guide) {
        // Dismissal fires the listener's finish(guide); finish compares by identity, so an old
        // dialog cannot clear a newer current guide.
        dialog?.dismiss()
        dialog = null
    }
}
