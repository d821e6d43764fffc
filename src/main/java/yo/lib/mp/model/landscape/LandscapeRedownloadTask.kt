package yo.lib.mp.model.landscape

import java.io.File
import rs.core.task.AsyncTask

/** Downloads a remote landscape again: its cache is emptied and the manifest fetched; the other files follow on load. */
class LandscapeRedownloadTask(private val url: String) : AsyncTask() {
    override fun doInit() {
        // The cache is deleted first; otherwise the download task finds the old manifest and skips
        // the fetch.
        File(LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(url))).deleteRecursively()
        add(LandscapeServer.createFileDownloadTask(url, "manifest.json"))
    }
}
