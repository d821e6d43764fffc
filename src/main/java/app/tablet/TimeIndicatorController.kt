package app.tablet

import app.pulse.TimeIndicator
import rs.lib.mp.pixi.RsMotionEvent

/** The HUD clock: a TimeIndicator on the window's moment. A tap on the clock opens the alarms. */
class TimeIndicatorController(private val screen: LandscapeView) {
    val indicator = TimeIndicator(screen.view.getModel().getMomentModel().moment)
    /**
     * Only action 1 opens the alarms; other motion on the clock is ignored.
     */
    private val tapListener: (RsMotionEvent) -> Unit = { e ->
        if (e.getAction() == 1) screen.view.getHomeController().onAlarmClick.dispatch()
    }

    init {
        indicator.isInteractive = true
        indicator.onMotion.add(tapListener)
    }

    fun updateLayout() = indicator.invalidate()

    /**
     * Removes the same listener object added in init.
     */
    fun stop() = indicator.onMotion.remove(tapListener)
}
