/*
 * Derives the debug mode from the window's screen mode and holds two signals and a tester.
 */
package controller

import me.AppWindowBase
import rs.core.event.Signal

/** Per-view debug state: EDIT while the window edits a landscape. */
class DebugPanel(private val window: AppWindowBase) {
    enum class Mode { REGULAR, EDIT }

    val onSafeInsetsChange = Signal()
    private val windowModeChange = Signal()
    private val tester = Runnable { }

    /**
     * Any screen mode other than REGULAR maps to EDIT.
     */
    fun getMode(): Mode = if (window.screenMode == AppWindowBase.ScreenMode.REGULAR) Mode.REGULAR else Mode.EDIT

    /**
     * The layout kind is always 0.
     */
    fun getLayoutKind(): Int = 0

    fun getTester(): Runnable = tester

    fun getWindowModeChange(): Signal = windowModeChange
}
