/*
 * Function-typed callback that casts its value to Boolean? and passes it, null included, to the
 * fragment's dialog-show handler.
 */
package app.landscape.card

internal class DialogShowAdapter(
    private val fragment: LandscapeCardFragment
): (Any?) -> Unit {
    fun handleDialogShowChange(isShowing: Boolean?) {
        fragment.onBindingDialogShowChange(isShowing)
    }

    override fun invoke(it: Any?) {
        handleDialogShowChange(it as Boolean?)
    }
}
