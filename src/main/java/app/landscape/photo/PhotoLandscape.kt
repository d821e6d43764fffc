/*
 * PhotoLandscape loads a photo landscape identified by a URL in stages. doLoad wraps a
 * worker-thread DeferredTask that builds the main task (optional redownload, then manifest load)
 * inside a load task, delays it for remote landscapes, and keeps it as preloadTask. When the
 * deferred task succeeds, landscapeLoadListener creates glInfo and appends its sync task to
 * preloadTask. When that succeeds, preloadListener publishes glInfo as info and hands preloadTask
 * to the loader. doDispose cancels preloadTask if it is still unfinished and drops it.
 */
package app.landscape.photo

import platform.AppConfig
import platform.Threads
import yo.lib.mp.model.landscape.LandscapeRedownloadTask
import landscape.Landscape
import yo.lib.mp.model.landscape.ServerVersionCheckTask
import rs.core.event.EventListener
import rs.core.logInfo
import rs.core.task.AsyncTask
import rs.core.task.DeferredTask
import rs.core.task.DelayTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import diagnostics.Analytics
import errors.ErrorReporter
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(url: String) : Landscape() {
    var landscapeUrl: String = url
        private set
    /**
     * Assigned only in landscapeLoadListener, so preloadListener, which reads it, depends on that
     * listener having run first.
     */
    private lateinit var glInfo: LandscapeInfo
    var infoLoaded = false
        private set
    /**
     * Set at the end of doLoad and cleared in doDispose; both listeners append work to this same
     * task.
     */
    private var preloadTask: AsyncTask? = null
    val loader = LandscapeLoader()

    init {
        children.addChild(loader)
    }

    private val manifestLoadListener = object : Task.FinishListener {
        override fun onFinish(event: TaskEvent) {
            val loadTask = event.task as LandscapeManifestLoadTask
            // Does nothing on a failed load or once the landscape is disposed.
            if (!loadTask.isSuccess) return
            if (this@PhotoLandscape.isDisposed) return
            val info = LandscapeInfoCollection.getOrNull(loadTask.landscapeId)
            // A missing info is reported together with the URL and id, and the listener returns
            // instead of throwing.
            if (info == null) {
                ErrorReporter.putString("url", landscapeUrl.toString())
                ErrorReporter.putString("loadTask.getLandscapeId()", loadTask.landscapeId)
                ErrorReporter.report(IllegalStateException("info is null"))
                return
            }
            val id = checkNotNull(info.id)
            // Only for remote ids: moves the files expiration forward, may start a server version
            // check, then saves the info and the collection so both changes persist.
            if (LandscapeInfo.isRemote(id)) {
                extendFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    private val landscapeLoadListener = object : Task.FinishListener {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) return
            infoLoaded = true
            glInfo = LandscapeInfo(landscapeUrl.toString())
            val info = glInfo
            val preloadTask = info.syncToMainInfo()
            preloadTask.onFinishCallback = preloadListener
            // Throws if the listener fires after doDispose has cleared preloadTask.
            val t = checkNotNull(this@PhotoLandscape.preloadTask)
            t.add(preloadTask)
        }
    }

    private val preloadListener = object : Task.FinishListener {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) return
            // Both checks throw IllegalStateException when the sync did not yield a landscape or
            // default-view manifest, so info is never published without them.
            check(glInfo.hasManifest)
            check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
            info = glInfo
            loader.load(checkNotNull(preloadTask))
        }
    }

    private fun createMainTask(): AsyncTask {
        // Must run on the worker thread, which is where the DeferredTask in doLoad invokes this
        // builder.
        Threads.getWorkerThread().assertThread()
        val mainTask = AsyncTask()
        mainTask.name = "PhotoLandscape.mainTask()"
        val landscapeUrl = landscapeUrl.toString()
        // Gets the info for this URL, or creates one and registers it, so later lookups by the
        // same id find it.
        var info = LandscapeInfoCollection.getOrNull(landscapeUrl)
        if (info == null) {
            info = LandscapeInfo(landscapeUrl)
            LandscapeInfoCollection.put(info)
        }
        if (info.isRedownloadPending) {
            val id = LandscapeServer.parseShortId(landscapeUrl)
            val cacheDir = java.io.File(LandscapeServer.resolveCachePath(id))
            // With a cache directory present, the redownload is queued ahead of the manifest load.
            // Without one there is nothing to redownload, so the pending flag is cleared and
            // saved.
            if (cacheDir.exists()) {
                val loadTask = LandscapeRedownloadTask(landscapeUrl)
                mainTask.add(loadTask, false, "successive")
                // The flag is cleared only on success, so a failed redownload stays pending for
                // the next load.
                loadTask.onFinishSignal.add(RedownloadListener(loadTask, info))
            } else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        val loadTask = LandscapeManifestLoadTask(this@PhotoLandscape.landscapeUrl)
        loadTask.onFinishCallback = manifestLoadListener
        mainTask.add(loadTask, false, "successive")
        return mainTask
    }

    class RedownloadListener(private val task: LandscapeRedownloadTask, private val info: LandscapeInfo) : EventListener<Any?> {
        fun onRedownloadFinished(event: TaskEvent) {
            // Success is read from the task captured at construction, not from the event.
            if (this.task.isSuccess) {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(e: Any?) {
            onRedownloadFinished(e as TaskEvent)
        }
    }

    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        val time = TimeUtil.now()
        val lastCheckTime = info.serverVersionCheckTimestamp
        // A check is due when no timestamp is set or the interval has passed: 60000 ms (one
        // minute) in debug, 24 * 60 * 60000 = 86,400,000 ms (one day) otherwise.
        val needCheck = LandscapeInfo.isRemote(id) && (TimeUtil.isUnset(lastCheckTime) || time > lastCheckTime + if (AppConfig.isDebug) 60000L else 24 * 60 * 60000L)
        if (!needCheck) return
        logInfo("CheckLandscapeServerVersion for $id")
        Analytics.logEvent("check_photo_server_version", null)
        // The timestamp is stored before the task starts, so the next check waits a full interval
        // even if this one fails; the manifest listener's info.apply() saves it.
        info.serverVersionCheckTimestamp = time
        val task = ServerVersionCheckTask(id)
        task.start()
    }

    private fun extendFilesExpiration(info: LandscapeInfo) {
        val time = TimeUtil.now()
        // 7 * 24 * 60 * 60000 = 604,800,000 ms (seven days); this fits in Int before it is added
        // to the Long time.
        info.filesExpirationGmt = time + 7 * 24 * 60 * 60000
    }

    override fun doDispose() {
        val task = preloadTask
        if (task != null) {
            if (!task.isFinished) {
                task.cancel()
            }
            preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        loader.initialize()
    }

    override fun doLoad(parent: AsyncTask) {
        val loadTask = AsyncTask()
        val deferredTask = DeferredTask(Threads.getWorkerThread(), object : TaskBuilder {
            override fun build(): Task {
                return createMainTask()
            }
        })
        deferredTask.onFinishCallback = landscapeLoadListener
        loadTask.add(deferredTask)
        loadTask.name = "PhotoLandscape.myLoadTask, uri=$landscapeUrl"
        loadTask.onStartSignal.subscribe { trackLoadTask(loadTask) }
        // Remote landscapes start loading after a short delay
        parent.add(if (LandscapeInfo.isRemote(landscapeUrl)) DelayTask(2000L, loadTask) else loadTask, false, "successive")
        // Replaces the name set earlier, so the task ends up named as the preload task.
        loadTask.name = "PhotoLandscape.myPreloadTask, uri=$landscapeUrl"
        preloadTask = loadTask
    }

    override fun toString(): String {
        // Prefers the manifest name, then the URL.
        val info = info
        if (info != null && info.manifest.name != null) {
            return info.manifest.name!!
        }
        return landscapeUrl?.toString() ?: super.toString()
    }

    companion object
}
