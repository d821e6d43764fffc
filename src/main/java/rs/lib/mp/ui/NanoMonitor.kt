/*
 * Counts render frames through the stage's onRender while attached and, on each timer tick, shows
 * that count and the used heap as the button text. The listener and the timer start on stage add;
 * they stop on stage removal, and the timer also stops on disposal.
 */
package rs.lib.mp.ui

import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import time.Timer

/** A debug button whose label shows the frame rate and the used memory, refreshed once a second. */
class NanoMonitor : RsButton() {
    private val timer = Timer(1000)
    private var frames = 0
    private val frameListener = EventListener<Any> { frames++ }

    init {
        timer.onTick.add { _: Timer -> refresh() }
    }

    private fun refresh() {
        val r = Runtime.getRuntime()
        // Used heap is total minus free memory; integer division by 1048576 gives whole MiB,
        // rounded down.
        setText("fps ${frames}, mem ${(r.totalMemory() - r.freeMemory()) / 1048576}M")
        // Reset after each tick, so fps is the frame count since the previous tick.
        frames = 0
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().onRender.add(frameListener)
        timer.start()
    }

    override fun doStageRemoved() {
        stage?.onRender?.remove(frameListener)
        timer.stop()
        super.doStageRemoved()
    }

    override fun getTypeName() = "NanoMonitor"

    override fun doDispose() {
        timer.stop()
        super.doDispose()
    }
}
