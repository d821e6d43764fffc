/*
 * Casts each callback value to String? and passes it to fragment.onBindingChange; a non-String
 * value throws ClassCastException.
 */
package app.landscape.card

internal class BindingChangeRelay(
    private val fragment: LandscapeCardFragment
): (Any?) -> Unit {
    override fun invoke(it: Any?) {
        it as String?
        fragment.onBindingChange(it)
    }
}
