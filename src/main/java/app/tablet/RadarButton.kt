/*
 * A button that opens the radar screen. It shows a radar icon when the selected location has radar
 * and a map icon otherwise, and hides unless the view mode, the feature flag and two remote-config
 * flags allow it. After stage add it subscribes, on the main thread, to location and remote-config
 * changes. Each update is computed on the main thread and posted to the thread controller, which
 * skips disposed buttons before changing the icon or visibility.
 */
package app.tablet

import appview.AppView
import assets.UiAssets
import rs.lib.mp.gl.ui.RsButton
import diagnostics.Analytics
import features.Features
import location.LocationInfoCollection
import location.RegionUtils
import rs.core.event.EventListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.Texture
import platform.Threads
import yo.core.options.Options
import yo.lib.mp.model.YoModel

class RadarButton(private val view: AppView) : RsButton() {
    /**
     * Both textures are looked up once at construction and then swapped by applyIcon.
     */
    private val mapIcon: Texture = UiAssets.getInstance().getIcons().getTexture("ic_map_white_24dp")
    private val radarIcon: Texture = UiAssets.getInstance().getIcons().getTexture("ic_radar_white_24dp")
    /**
     * Written on the main thread by updateRadarEnabled and read later by applyVisibility on the
     * thread controller.
     */
    private var radarEnabled = false
    private var buttonStyle: String? = "round-button"

    /**
     * Remote-config changes refresh the icon and the visibility.
     */
    private val refreshAction: () -> Unit = { onLocationChanged(); updateRadarEnabled() }

    private val locationListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLocationChanged()
        }
    }

    init {
        isInteractive = true
        focusable = true
        setSkinClass(view.getTheme().getDefaultButtonSkinClass())
        setIcon(mapIcon)
    }

    private fun onLocationChanged() {
        updateIcon()
    }

    private fun openRadar() {
        Analytics.logEvent("radar_button_action", null)
        Options.markFeatureUsed("radarButton")
        view.getController().openRadar()
    }

    private fun registerListeners() {
        if (isDisposed) {
            return
        }
        YoModel.locationManager.onChange.subscribe(locationListener)
        YoModel.remoteConfig.onChange.add(refreshAction)
        updateIcon()
        updateRadarEnabled()
    }

    private fun unregisterListeners() {
        YoModel.locationManager.onChange.unsubscribe(locationListener)
        YoModel.remoteConfig.onChange.remove(refreshAction)
    }

    private fun updateIcon() {
        Threads.getMainThread().assertThread()
        val locationManager = YoModel.locationManager
        val homeId = locationManager.getSelectedId()
        // The selected location id must resolve; a null result throws.
        val locationInfo = locationManager.resolveId(homeId) ?: throw IllegalStateException("Required value was null.")
        val landscapeInfo = LocationInfoCollection.find(locationInfo)
        // Radar counts as available when the location info is found and either supports radar or
        // lies in a region with coverage; with no info found the map icon is used.
        val isRadarAvailable = landscapeInfo?.let {
            it.isRadarSupported() || RegionUtils.hasRadarCoverage(it.getRegionId())
        } ?: false
        threadController.post { applyIcon(isRadarAvailable) }
    }

    private fun applyIcon(isRadarAvailable: Boolean) {
        if (isDisposed) {
            return
        }
        setIcon(if (isRadarAvailable) radarIcon else mapIcon)
    }

    private fun updateRadarEnabled() {
        Threads.getMainThread().assertThread()
        // All five conditions must hold, so either remote-config flag being false hides the
        // button.
        radarEnabled = view.getMode() != 3 &&
            view.getMode() != 2 &&
            Features.isRadarEnabled() &&
            YoModel.remoteConfig.getBoolean("foreca_radar_enabled") &&
            YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post { applyVisibility() }
    }

    private fun applyVisibility() {
        if (isDisposed) {
            return
        }
        isVisible = radarEnabled
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Threads.getMainThread().post { registerListeners() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Threads.getMainThread().post { unregisterListeners() }
    }

    override fun doTap() {
        // The posted call logs the tap, marks the feature as used, and then opens the radar.
        Threads.getMainThread().post { openRadar() }
    }

    override fun getStyleName(): String? = buttonStyle

    override fun setStyleName(buttonStyle: String?) {
        this.buttonStyle = buttonStyle
    }
}
