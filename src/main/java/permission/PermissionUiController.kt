/*
 * Sends a fragment's permission requests and keeps one callback per request code until the
 * matching result arrives.
 */
package permission

import access.PermissionCallback
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/** Runtime permission requests of a fragment: the callback gets whether all were granted. */
class PermissionUiController(private val fragment: Fragment) {
    private val pending = HashMap<Int, PermissionCallback>()

    fun requestPermissions(code: Int, permissions: Array<String>, callback: PermissionCallback) {
        // A second request with the same code replaces the earlier callback, which is then never
        // called.
        pending[code] = callback
        fragment.requestPermissions(permissions, code)
    }

    fun hasPendingRequest(code: Int) = code in pending

    fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        // An empty results array counts as not granted. A result for a code with no pending
        // callback is ignored.
        pending.remove(code)?.onPermissionResult(results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun dispose() = pending.clear()
}
