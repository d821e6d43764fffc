package landscape

import app.landscape.photo.PhotoLandscape
import app.scene.base.VillageLandscape
import street.StreetLandscape
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Makes the landscape for an id: a built-in GL landscape for a native id, else a photo landscape
 * (folder, zip, assets, content URI or landscape server URL).
 */
object LandscapeTaskFactory {
    fun create(context: LandscapeContext, id: String): LandscapeLoadTask {
        // A native landscape gets its info from the collection, or a bare LandscapeInfo for the id
        // when none is registered. Any other id becomes a PhotoLandscape.
        val native = find(id)?.invoke()?.also { it.info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id) }
        return LandscapeLoadTask(context, native ?: PhotoLandscape(id))
    }

    /** The maker of a built-in landscape, or null when the id is not one. */
    fun find(id: String): (() -> Landscape)? = when (id) {
        // Each entry is a maker, so find() builds nothing; create() invokes it once per call.
        NativeLandscapeIds.VILLAGE -> { -> VillageLandscape("assets://landscape/village") }
        NativeLandscapeIds.STREET -> { -> StreetLandscape() }
        else -> null
    }
}
