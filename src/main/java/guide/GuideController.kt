package guide

/** Shows one guide at a time; a new guide replaces the current one. */
open class GuideController {
    var currentGuide: Guide? = null
        private set

    fun show(guide: Guide) {
        // The old guide is cancelled before the new one becomes current.
        cancel()
        currentGuide = guide
        doShow(guide)
    }

    fun cancel() {
        val guide = currentGuide ?: return
        currentGuide = null
        doCancel(guide)
    }

    /** Called when the user has read the guide. */
    fun finish(guide: Guide) {
        // A finish from a replaced guide leaves the current one in place.
        if (currentGuide === guide) currentGuide = null
    }

    protected open fun doShow(guide: Guide) {}

    protected open fun doCancel(guide: Guide) {}
}

/** A hint shown to the user. */
abstract class Guide {
    abstract fun getTitle(): String

    abstract fun getText(): String
}
