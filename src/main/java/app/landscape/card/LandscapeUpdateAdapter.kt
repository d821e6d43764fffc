/*
 * Callback that casts its value to LandscapeViewItem? and passes it, null included, to the
 * fragment's landscape-properties section update.
 */
package app.landscape.card

import viewmodel.LandscapeViewItem

internal class LandscapeUpdateAdapter(
    private val fragment: LandscapeCardFragment
): (Any?) -> Unit {
    fun handleLandscapeUpdate(landscape: LandscapeViewItem?) {
        fragment.updateLandscapePropertiesSection(landscape)
    }

    override fun invoke(it: Any?) {
        handleLandscapeUpdate(it as LandscapeViewItem?)
    }
}
