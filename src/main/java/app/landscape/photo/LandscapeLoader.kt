package app.landscape.photo

import landscape.LandscapePart
import rs.core.task.AsyncTask

/** Shows a photo landscape: makes the view of its default view and queues that view's load. */
class LandscapeLoader : LandscapePart("loader") {
    var view: PhotoLandscapeView? = null
        private set

    fun initialize() = init()

    /** Needs the landscape's info (with manifests); a view of an earlier load is dropped. */
    fun load(parent: AsyncTask) {
        // The previous view is removed and disposed before the new one is made, so only one view
        // is attached.
        view?.let {
            removeChild(it)
            it.dispose()
        }
        val v = PhotoLandscapeView(landscape, landscape.requireInfo().defaultView)
        view = v
        addChild(v)
        parent.add(v.createLoadTask(), false, "successive")
    }
}
