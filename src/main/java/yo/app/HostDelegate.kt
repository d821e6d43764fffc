package yo.app

import android.content.Intent
import android.widget.Toast
import app.window.AndroidWindow
import i18n.Localization
import location.LocationInfoCollection
import places.editLocationInfo
import platform.Threads
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel

/**
 * Navigation that the GL UI asks for, run on the main thread. The landscape list is an Android
 * activity whose result selects a landscape; screens that are not part of this app show a toast.
 */
class HostDelegate(private val window: AndroidWindow) {

    fun openLandscapes() = onMain {
        // Started from the fragment, so the result comes back to it under REQUEST_LANDSCAPE.
        window.fragment.startActivityForResult(Intent(window.activity, LandscapeOrganizerActivity::class.java), REQUEST_LANDSCAPE)
    }

    /** Shows [landscapeId]; once it has loaded, keeps it as the landscape of the selected location. */
    fun openLandscape(landscapeId: String, params: HashMap<String, Any?>, extra: Any?) = onMain {
        // The landscape is marked as chosen before it loads.
        GeneralOptions.setLandscapeChosen(true)
        // The window may be disposed by the time the post runs, so this is checked again.
        window.getThreadController().post {
            if (!window.isDisposed()) window.selectLandscape(landscapeId, true) { onMain { keepLandscape(landscapeId) } }
        }
    }

    private fun keepLandscape(landscapeId: String) {
        val locations = YoModel.locationManager
        // An unknown location saves nothing. commit writes the change to storage.
        LocationInfoCollection.find(locations.resolveId(locations.getSelectedId()))?.let {
            editLocationInfo(it).apply { setLandscapeId(landscapeId) }.apply()
            LocationInfoCollection.commit()
        }
    }

    /** The location search screen is not part of this app. */
    fun openLocation(locationId: String) = toast("Location")

    fun openRadar() = toast("Radar")

    fun openSettings() = toast("Settings")

    fun openMenu() = toast("Menu")

    /**
     * The variant is ignored.
     */
    fun openMenu(variant: Int) = openMenu()

    /** The HUD's action buttons are handled here too. */
    fun getActionController() = this

    /** The egg hunt screen is not part of this app. */
    fun openEgg() = toast("Egg hunt")

    fun openAlert(locationId: String, alertId: String) = toast("Alert")

    fun openAlerts(locationId: String) = toast("Alerts")

    fun openWeatherReport() = toast("Report weather")

    fun refresh() = onMain { window.refreshUi() }

    fun isLocked(): Boolean = false

    private fun toast(text: String) = onMain {
        Toast.makeText(window.context, Localization.translate(text), Toast.LENGTH_SHORT).show()
    }

    private fun onMain(block: () -> Unit) {
        // A block is skipped if the window is disposed before it runs on the main thread.
        Threads.getMainThread().post { if (!window.isDisposed()) block() }
    }

    companion object {
        /**
         * Request code of the landscape list. EXTRA_LANDSCAPE_ID is the key of its result.
         */
        const val REQUEST_LANDSCAPE = 11
        const val EXTRA_LANDSCAPE_ID = "selectedLandscapeId"
    }
}
