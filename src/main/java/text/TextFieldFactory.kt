/*
 * Builds a TextField with the given font style already set.
 */
package text

object TextFieldFactory {
    fun create(style: FontStyle): TextField {
        val field = TextField()
        field.setFontStyle(style)
        return field
    }
}
