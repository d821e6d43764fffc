package time

import android.os.SystemClock

/**
 * A frame pulse: onTick carries the delta in ms. A renderer that owns it calls tick() each frame;
 * otherwise start() runs it on its own timer.
 */
class Ticker(intervalMs: Long = 16) {
    val onTick = rs.core.event.EventDispatcher<Long>()
    var deltaMs = 0L
        private set
    private val timer = Timer(intervalMs)
    private var lastMs = 0L

    init {
        timer.onTick.add { _: Timer ->
            val now = SystemClock.uptimeMillis()
            // The delta is measured between actual callbacks, not the nominal interval.
            tick(now - lastMs)
            lastMs = now
        }
    }

    fun start() {
        // This reset keeps the first delta from counting from an old lastMs.
        lastMs = SystemClock.uptimeMillis()
        timer.start()
    }

    fun stop() = timer.stop()

    fun tick(deltaMs: Long) {
        this.deltaMs = deltaMs
        onTick.dispatch(deltaMs)
    }
}
