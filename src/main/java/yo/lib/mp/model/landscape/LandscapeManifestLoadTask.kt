package yo.lib.mp.model.landscape

import app.landscape.photo.PhotoFileHelper
import json.JsonUtils
import platform.Threads
import rs.core.RsError
import rs.core.task.AsyncTask
import rs.core.task.ThreadTask

/**
 * Reads a landscape's manifest.json (from its folder, zip, assets or content URI; a remote one is
 * downloaded into the cache first) into its entry of LandscapeInfoCollection, made when missing.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : AsyncTask() {
    override fun doInit() {
        if (LandscapeInfo.isRemote(landscapeId)) {
            // "successive" runs the download before the read. A cached manifest makes the download
            // finish at once.
            add(LandscapeServer.createFileDownloadTask(landscapeId, "manifest.json"), false, "successive")
        }
        // The read and parse run on the worker thread.
        add(object : ThreadTask(Threads.getWorkerThread()) {
            override fun doRun() = read()
        }, false, "successive")
    }

    private fun read() {
        // An unknown id is registered before the read, so it stays in the collection even if the
        // read fails.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        val bytes = PhotoFileHelper(info).readFile("manifest.json") ?: throw RsError("fileNotFound", "No manifest.json, id=$landscapeId")
        // The manifest is set only after a successful parse. Each throw fails the task.
        info.manifest = LandscapeManifest(JsonUtils.parse(bytes.decodeToString()) ?: throw RsError("error", "Bad manifest.json, id=$landscapeId"))
    }
}
