package yo.lib.mp.model.server

import java.net.URLEncoder
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import network.DownloadProcessor
import network.DownloadTask
import network.NetTaskFactory

/** The app's server (location and weather); its domain is the Domain setting. */
object YoServer {
    fun url(path: String, vararg params: Pair<String, Any?>): String =
        ServerEnv.getProtocol() + Domain.getRootDomain() + "/" + path +
            params.joinToString("&", "?") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }

    /** GET of a JSON object. [onJson] runs on the worker thread; a body that is not an object fails the task. */
    fun createJsonTask(url: String, onJson: (JsonObject) -> Unit): DownloadTask {
        val task = NetTaskFactory.createDownloadTask(url)
        task.setProcessor(object : DownloadProcessor() {
            override fun process(data: ByteArray) {
                // Invalid JSON, or a body that is not an object, throws before onJson runs.
                onJson(JsonUtils.parse(data.decodeToString()) ?: throw RsError("error", "Bad JSON from $url"))
            }
        })
        return task
    }
}
