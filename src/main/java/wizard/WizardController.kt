package wizard

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.fragment.app.Fragment
import rs.core.event.EventDispatcher
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File

/**
 * Runs a wizard in the host container of the fragment. SAVE_LANDSCAPE asks the user for a folder
 * (a document tree) and copies the current landscape's own files into a new folder there, so the
 * landscape outlives the app.
 */
class WizardController(private val fragment: Fragment, private val hostId: Int) {
    /**
     * status is one of STATUS_DONE, STATUS_CANCELLED or STATUS_ERROR.
     */
    class Result(val status: Int)

    val onFinish = EventDispatcher<Result>()

    fun start(action: WizardAction) {
        val page = PickFolderFragment()
        page.controller = this
        // The host view is the activity's (MainActivity.wizardHost), so the page goes to the activity's fragments.
        fragment.parentFragmentManager.beginTransaction().add(hostId, page).commit()
    }

    private fun onFolderPicked(page: Fragment, tree: Uri?) {
        // The picker page is removed whatever the outcome.
        page.parentFragmentManager.beginTransaction().remove(page).commit()
        val status = when {
            tree == null -> STATUS_CANCELLED
            // Any exception from the copy is logged and reported as STATUS_ERROR; none reaches the
            // caller.
            runCatching { copyLandscape(fragment.requireContext().contentResolver, tree) }.onFailure { log("Landscape copy failed: $it") }.isSuccess -> STATUS_DONE
            else -> STATUS_ERROR
        }
        onFinish.dispatch(Result(status))
    }

    private fun copyLandscape(resolver: ContentResolver, tree: Uri) {
        // The landscape copied is the one of the selected location.
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(YoModel.locationManager.getSelectedId())
        // Only landscapes with a local path can be saved; any other throws, which ends in
        // STATUS_ERROR.
        val dir = File(checkNotNull(LandscapeInfoCollection.get(landscapeId).localPath) { "not an own landscape: $landscapeId" })
        // The tree URI is turned into a document URI before children can be created under it.
        val root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val folder = checkNotNull(DocumentsContract.createDocument(resolver, root, DocumentsContract.Document.MIME_TYPE_DIR, dir.name))
        // Only the direct entries of the folder are copied, each as a binary file. A missing
        // listing copies nothing.
        for (file in dir.listFiles().orEmpty()) {
            val doc = checkNotNull(DocumentsContract.createDocument(resolver, folder, "application/octet-stream", file.name))
            // use closes both streams even when the copy throws.
            checkNotNull(resolver.openOutputStream(doc)).use { out -> file.inputStream().use { it.copyTo(out) } }
        }
    }

    /** Asks for the target folder; the result comes back to this page. */
    class PickFolderFragment : Fragment() {
        var controller: WizardController? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The picker is opened only on first creation, so a recreated page does not open it a
            // second time.
            @Suppress("DEPRECATION")
            if (savedInstanceState == null) startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE)
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // A cancelled pick or a result without data counts as cancelled.
            val tree = if (resultCode == Activity.RESULT_OK) data?.data else null
            controller?.onFolderPicked(this, tree)
        }
    }

    companion object {
        const val STATUS_DONE = 0
        const val STATUS_CANCELLED = 1
        const val STATUS_ERROR = 2
        private const val REQUEST_TREE = 13
    }
}
