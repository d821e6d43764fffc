package glview

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import app.window.AndroidWindow
import host.GameHost
import platform.Threads
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent

/**
 * The GL host of an Android window. Created on the GL thread by the preload; it adds a
 * GLSurfaceView to the window's container on the main thread, sizes the stage to that view and
 * passes its touches to the stage. The renderer runs the frame loop on the GL thread; the surface
 * pauses and resumes it.
 */
class AndroidGlView(private val window: AndroidWindow, renderer: Renderer) :
    GameHost(window, renderer.getThreadController(), renderer, renderer.getStage()) {

    lateinit var surfaceView: GLSurfaceView
        private set

    init {
        // The view is made on the main thread, and this step is skipped if the host is disposed
        // before the post runs.
        Threads.getMainThread().post { if (!isDisposed) attachSurface() }
    }

    override fun getView(): View = surfaceView

    @SuppressLint("ClickableViewAccessibility")
    private fun attachSurface() {
        val view = HostSurfaceView(window.context)
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val w = v.width.toFloat()
            val h = v.height.toFloat()
            threadController.post { if (!isDisposed) resize(w, h) }
        }
        view.setOnTouchListener { _, e ->
            val span = if (e.pointerCount > 1) Math.hypot((e.getX(1) - e.x).toDouble(), (e.getY(1) - e.y).toDouble()).toFloat() else 0f
            val event = RsMotionEvent(e.actionMasked, e.x, e.y, e.eventTime, span)
            // The stage is touched only on its own thread, and never after dispose.
            threadController.post { if (!isDisposed) stage.dispatchMotionEvent(event) }
            // Every touch is consumed.
            true
        }
        surfaceView = view
        window.container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun resize(w: Float, h: Float) {
        stage.setSize(w, h)
        getScreen()?.setSize(w, h)
    }

    override fun stopRendering() = surface.setPaused(true)

    override fun doDispose() {
        // The view exists only once attachSurface has run, which may not happen if dispose came
        // first.
        if (::surfaceView.isInitialized) window.container.removeView(surfaceView)
        // Stage and surface are disposed on the GL thread, after the view has been removed on the
        // calling thread.
        threadController.post {
            stage.dispose()
            surface.dispose()
        }
    }

    /**
     * The surface pauses and resumes the frame loop. Without a GL context there is no
     * GLSurfaceView renderer thread, so the base pause/resume are not called.
     */
    private inner class HostSurfaceView(context: Context) : GLSurfaceView(context) {
        override fun onResume() = this@AndroidGlView.surface.setPaused(false)

        override fun onPause() = this@AndroidGlView.surface.setPaused(true)
    }
}
