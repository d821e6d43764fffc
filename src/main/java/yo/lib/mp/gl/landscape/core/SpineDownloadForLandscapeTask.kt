/*
 * Downloads a skeleton zip from url into a spine folder in the app's cache and names it after the
 * url's last path segment. Then it runs a SpineLoadTask on that file as a child of this task.
 * getObj stays null until that load exists and returns the load's result.
 */
package yo.lib.mp.gl.landscape.core

import appcore.ContextHolder
import landscape.Landscape
import rs.core.task.AsyncTask
import rs.lib.mp.spine.SpineLoadTask
import network.DownloadProcessor
import network.NetTaskFactory
import java.io.File

/** Downloads a landscape's skeleton zip into the cache, then loads it as SpineLoadTask does. */
class SpineDownloadForLandscapeTask(
    private val landscape: Landscape,
    private val atlasName: String,
    private val skinNames: Array<String>,
    private val url: String,
    @Suppress("UNUSED_PARAMETER") flags: Int,
) : AsyncTask() {
    private var load: SpineLoadTask? = null

    fun getObj() = load?.getObj()

    override fun doStart() {
        // A url ending in /x.zip gives cacheDir/spine/x.zip, so two urls with the same last
        // segment share one file.
        val file = File(ContextHolder.context.cacheDir, "spine/" + url.substringAfterLast('/'))
        val download = NetTaskFactory.createDownloadTask(url)
        download.setProcessor(object : DownloadProcessor() {
            override fun process(data: ByteArray) {
                // The spine folder may not exist yet on the first download.
                file.parentFile?.mkdirs()
                file.writeBytes(data)
            }
        })
        download.onFinishSignal.add {
            // The load is added only after a successful download, so on failure load stays null
            // and so does getObj().
            if (download.isSuccess) add(SpineLoadTask(landscape.context.renderer, landscape.context.spineManager, file.path, atlasName, skinNames).also { load = it })
        }
        add(download)
    }
}
