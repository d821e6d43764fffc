package yo.lib.mp.model.landscape

/** One view of a landscape; id null is the default view, the only one the slice shows. */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val id: String? = null) {
    val hasManifest: Boolean
        get() = landscapeInfo.hasManifest

    /**
     * Throws when the landscape has no manifest. The id is not used: this is always the default
     * view.
     */
    val manifest: LandscapeViewManifest
        get() = landscapeInfo.manifest.defaultView
}
