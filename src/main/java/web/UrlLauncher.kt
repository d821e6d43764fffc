/*
 * Opens a URL in an app that can view it; the new-task flag allows starting from a non-activity
 * context.
 */
package web

import android.content.Intent
import android.net.Uri
import appcore.ContextHolder

object UrlLauncher {
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextHolder.context.startActivity(intent)
    }
}
