package yo.lib.mp.model.landscape

import rs.core.task.AsyncTask
import yo.lib.mp.model.int
import yo.lib.mp.model.server.YoServer

/** Asks the landscape server for "<id>/version.json"; a newer version than the manifest's marks a redownload and saves. */
class ServerVersionCheckTask(private val id: String?) : AsyncTask() {
    override fun doInit() {
        // A null id throws here, when the task starts.
        val url = checkNotNull(id)
        add(YoServer.createJsonTask("$url/version.json") { json ->
            val info = LandscapeInfoCollection.getOrNull(url)
            // Without a manifest the local version counts as 0. An unknown id is ignored and
            // nothing is saved.
            if (info != null && json.int("version") > (if (info.hasManifest) info.manifest.version else 0)) {
                info.isRedownloadPending = true
                info.apply()
            }
        })
    }
}
