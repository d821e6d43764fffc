package places

import location.LocationInfo

/** Edits a stored location: apply() writes the changes into [info]; commit the collection to save. */
fun editLocationInfo(info: LocationInfo) = LocationInfoEditor(info)

class LocationInfoEditor(private val info: LocationInfo) {
    // Starts from the stored value, so apply() without a set leaves it unchanged.
    private var landscapeId: String? = info.landscapeId

    fun setLandscapeId(id: String?) {
        landscapeId = id
    }

    fun apply() {
        info.landscapeId = landscapeId
    }
}
