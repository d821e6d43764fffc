/*
 * Keeps a button's text equal to the selected location's name: while the button is on stage it
 * listens to the location manager and re-reads the name on the control's thread after each change.
 */
package app.tablet

import location.LocationInfoCollection
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel

/**
 * Shows the selected location's name and follows the location manager; a tap fires onClick.
 * The host view argument is not needed.
 */
class LocationButton(@Suppress("UNUSED_PARAMETER") view: Any?) : RsButton() {
    private val locationListener = EventListener<Any?> { threadController.post { updateName() } }

    /**
     * Listening starts only on stage and the text refreshes at once, so it is current each time
     * the button is shown.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        YoModel.locationManager.onChange.add(locationListener)
        updateName()
    }

    override fun doStageRemoved() {
        YoModel.locationManager.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    private fun updateName() {
        if (!isDisposed) setText(selectedLocationName())
    }

    override fun getTypeName() = "LocationButton"

    companion object {
        fun selectedLocationName(): String {
            val locationManager = YoModel.locationManager
            // An id that doesn't resolve, or one with no known location, gives an empty name.
            return locationManager.resolveId(locationManager.getSelectedId())?.let { LocationInfoCollection.find(it)?.name } ?: ""
        }
    }
}
