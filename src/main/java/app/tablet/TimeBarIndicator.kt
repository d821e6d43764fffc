package app.tablet

import rs.lib.mp.gl.ui.RsButton
import time.Moment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Over the landscape, the time the user picked on the time bar; hidden while the moment is live. */
class TimeBarIndicator(private val screen: LandscapeView) {
    private val moment = screen.view.getModel().getMomentModel().moment
    /**
     * UTC, so localTime's clock fields print as they are, with no shift by the device's time zone.
     */
    private val format = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val indicator = RsButton().apply { name = "timeBarIndicator" }
    private val momentListener: (Moment) -> Unit = { indicator.threadController.post { update() } }

    init {
        moment.onChange.add(momentListener)
        update()
    }

    fun getIndicator(): RsButton = indicator

    /** Centres the indicator on x, its top at y. */
    fun setPosition(x: Float, y: Float) {
        // Validated first so width is current; for example x 200 and width 60 put the left edge at
        // 170.
        indicator.validate()
        indicator.x = x - indicator.width / 2
        indicator.y = y
    }

    private fun update() {
        // Hidden while live, but the text is still kept up to date.
        indicator.isVisible = !moment.isLive
        indicator.setText(format.format(moment.localTime))
    }

    fun dispose() = moment.onChange.remove(momentListener)
}
