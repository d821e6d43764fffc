package yo.lib.mp.model.landscape

import appcore.ContextHolder
import java.io.File
import rs.core.task.AsyncTask
import rs.core.task.Task
import network.DownloadProcessor
import network.NetTaskFactory

/** Remote landscapes: an id "http(s)://host/…/<shortId>" serves its files at "<id>/<file>". */
object LandscapeServer {
    fun parseShortId(url: String) = url.trimEnd('/').substringAfterLast('/')

    /** The local cache folder of a remote landscape. */
    fun resolveCachePath(shortId: String) = File(ContextHolder.context.cacheDir, "landscapes/$shortId").path

    /** Downloads "<url>/<fileName>" into the landscape's cache folder; finishes at once when it is there. */
    fun createFileDownloadTask(url: String, fileName: String): Task {
        val file = File(resolveCachePath(parseShortId(url)), fileName)
        // A file already present is never fetched again. A redownload deletes the folder first.
        if (file.exists()) return AsyncTask()
        val task = NetTaskFactory.createDownloadTask("$url/$fileName")
        task.setProcessor(object : DownloadProcessor() {
            override fun process(data: ByteArray) {
                file.parentFile?.mkdirs()
                // Writing to ".part" and then renaming means an interrupted write leaves no
                // partial file that the check above would take as done.
                val tmp = File(file.path + ".part")
                tmp.writeBytes(data)
                tmp.renameTo(file)
            }
        })
        return task
    }
}
