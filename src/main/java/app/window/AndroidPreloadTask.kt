package app.window

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import be.GameHost
import glview.AndroidGlView
import me.WindowPreloadTask
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer

/** The window preload on Android: starts the renderer (and with it the GL thread) and builds the GL host there. */
class AndroidPreloadTask(private val window: AndroidWindow) : WindowPreloadTask(window) {
    private lateinit var renderer: Renderer

    override fun createHost(name: String): GameHost = AndroidGlView(window, renderer)

    /** The device position is asked for only when the user has granted location access. */
    override fun createLocationTask(): Task? {
        val granted = ContextCompat.checkSelfPermission(window.context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return if (granted == PackageManager.PERMISSION_GRANTED) createGeoLocationTask() else null
    }

    override fun doStart() {
        super.doStart()
        renderer = Renderer()
        renderer.queueEvent { if (!isFinished) glStart() }
    }
}
