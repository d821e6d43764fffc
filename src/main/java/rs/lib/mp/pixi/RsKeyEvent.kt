package rs.lib.mp.pixi

import rs.core.event.Event

/** A key event in the GL tree; action and keyCode use Android's codes. */
open class RsKeyEvent(private val action: Int, private val keyCode: Int, val timeMs: Long) : Event("key") {
    /**
     * timeMs is public; action and keyCode are read only through these getters.
     */
    fun getAction() = action
    fun getKeyCode() = keyCode
}
