/*
 * Casts each callback value to Boolean? and hands it to fragment.onBindingDialogShowChange; a
 * non-Boolean value throws ClassCastException.
 */
package app.landscape.card

internal class DialogShowRelay(
    private val fragment: LandscapeCardFragment
): (Any?) -> Unit {
    fun handleDialogShowRelay(isShowing: Boolean?) {
        fragment.onBindingDialogShowChange(isShowing)
    }

    override fun invoke(it: Any?) {
        handleDialogShowRelay(it as Boolean?)
    }
}
