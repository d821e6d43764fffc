// HOST stand-in for the GL renderer (a GLSurfaceView renderer in the real app): there is no GL
// here. It owns the GL thread controller and the frame ticker, runs the frame loop (tick, then
// onRender), hands out texture handles through its TextureManager and draws nothing.
package rs.lib.mp.pixi

import android.os.HandlerThread
import android.os.SystemClock
import core.YoStage
import platform.Threads
import rs.core.thread.ThreadController
import time.Ticker

class Renderer {
    private val glThread = HandlerThread("gl").apply { start() }
    private val loop = object : ThreadController.Loop {
        override fun start() {
            if (running) return
            running = true
            lastFrameMs = SystemClock.uptimeMillis()
            scheduleFrame()
        }
    }
    private val controller = object : ThreadController("gl", glThread.looper) {
        override fun getLoop(): Loop = loop
    }
    private var running = false
    @Volatile
    private var paused = false
    private var framePending = false
    private var lastFrameMs = 0L
    private var stage: Stage? = null
    private var renderTexture: Texture? = null
    val ticker = Ticker()
    val textureManager = TextureManager(controller)

    init {
        Threads.setGlThread(controller)
    }

    fun getThreadController(): ThreadController = controller

    fun getStage(): Stage = stage ?: YoStage(this).also { stage = it }

    fun isReady() = !controller.isDisposed()

    fun queueEvent(r: Runnable) = controller.post(r)

    /** A texture of the stage's size with a handle and no pixels. */
    fun getRenderTexture(): Texture {
        val s = getStage()
        val t = renderTexture?.takeIf { it.getPixelWidth() == s.width && it.getPixelHeight() == s.height }
        return t ?: Texture(textureManager, 0).also {
            it.allocate(s.width.toInt(), s.height.toInt())
            renderTexture = it
        }
    }

    /** One frame: tells onRender listeners; nothing is drawn. */
    fun render() {
        val s = getStage()
        s.onRender.dispatch(s)
        s.isRendered = true
    }

    /** GLSurfaceView.onPause/onResume of the host: no frames while paused. */
    fun setPaused(value: Boolean) {
        paused = value
        if (!value) controller.post {
            lastFrameMs = SystemClock.uptimeMillis()
            if (running && !framePending) scheduleFrame()
        }
    }

    private fun scheduleFrame() {
        framePending = true
        controller.setTimeout({
            framePending = false
            if (running && !paused) {
                val now = SystemClock.uptimeMillis()
                ticker.tick(now - lastFrameMs)
                lastFrameMs = now
                render()
                scheduleFrame()
            }
        }, 16)
    }

    fun dispose() {
        running = false
        controller.dispose()
        glThread.quitSafely()
        if (Threads.getGlThread() === controller) Threads.setGlThread(null)
    }
}
