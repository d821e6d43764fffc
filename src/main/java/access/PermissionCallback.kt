/*
 * Receives whether a permission was granted, and can be written as a lambda.
 */
package access

fun interface PermissionCallback {
    fun onPermissionResult(granted: Boolean)
}
