/*
 * Forwards each callback value, cast to String?, to fragment.onBindingChange; any other type
 * throws ClassCastException.
 */
package app.landscape.card

internal class BindingChangeAdapter(
    private val fragment: LandscapeCardFragment
): (Any?) -> Unit {
    override fun invoke(it: Any?) {
        it as String?
        fragment.onBindingChange(it)
    }
}
