package app.tablet

import i18n.Localization
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel

/** The badge over the bottom bar that tells a free user how many days of weather they get. */
class LicenseBadge : RsButton() {
    /**
     * The update is posted to the control's own thread.
     */
    private val licenseListener: () -> Unit = { threadController.post { update() } }
    private var started = false

    init {
        name = "licenseBadge"
    }

    fun start() {
        // Keeps the listener from being added twice.
        if (started) return
        started = true
        YoModel.licenseManager.onChange.add(licenseListener)
        update()
    }

    private fun update() {
        // A posted update can run after dispose; a disposed badge is left as it is.
        if (isDisposed) return
        val license = YoModel.licenseManager
        setText(Localization.format("Free: {0} days of forecast", license.getLimitedDaysCount().toString()))
    }

    override fun doDispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        super.doDispose()
    }
}
