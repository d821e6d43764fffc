package app.window

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import host.GameHost
import glview.AndroidGlView
import me.WindowPreloadTask
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import yo.app.view.ads.NativeSplashAdLoadTask
import yo.app.view.ads.NativeSplashAdOwner
import yo.app.view.ads.PostSplashInterstitialTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

/** The window preload on Android: starts the renderer (and with it the GL thread) and builds the GL host there. */
class AndroidPreloadTask(private val window: AndroidWindow) : WindowPreloadTask(window) {
    /**
     * Set in doStart; createHost must not run before that, or this field throws.
     */
    private lateinit var renderer: Renderer

    override fun createHost(name: String): GameHost = AndroidGlView(window, renderer)

    /** The device position is asked for only when the user has granted location access. */
    override fun createLocationTask(): Task? {
        val granted = ContextCompat.checkSelfPermission(window.context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without the permission there is no location task at all rather than one that fails.
        return if (granted == PackageManager.PERMISSION_GRANTED) createGeoLocationTask() else null
    }

    /** A due post-splash ad of a free app window loads during the preload; with no fill both tasks end at once. */
    override fun onAfterModelLoad() {
        // All four conditions must hold; if any one fails, no ad task is added.
        if (window.getRole() != 1 || !window.isPsiDisplayDue || !YoModel.licenseManager.isFree() || DebugOptions.isSplashAdsDisabled()) return
        add(NativeSplashAdLoadTask(NativeSplashAdOwner(window)), true)
        add(PostSplashInterstitialTask(window), true)
    }

    override fun doStart() {
        super.doStart()
        renderer = Renderer()
        // Runs later on the GL thread and is skipped if the preload has finished in the meantime.
        renderer.queueEvent { if (!isFinished) glStart() }
    }
}
