package input

import android.view.KeyEvent
import rs.lib.mp.pixi.RsKeyEvent

/** An Android key event carried into the GL tree. */
class GlKeyEvent(e: KeyEvent, timeMs: Long) : RsKeyEvent(e.action, e.keyCode, timeMs)
