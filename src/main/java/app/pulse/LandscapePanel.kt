/*
 * Shows the loading state of the current landscape's content task: a message label, a progress bar
 * and a retry button, stacked in a vertical layout. While the panel is on stage it listens to the
 * task's start, progress, error and finish signals. It moves those listeners to the new task
 * whenever the nest switches landscapes. Retries come from the button, from RetryTimer while the
 * network is connected, or from a connectivity change that follows an error. The needsReconnect
 * flag pairs each NetworkMonitor subscribe with a single unsubscribe. Every listener ends in
 * refreshPanel, which recomputes all visibility from the task's current state.
 */
package app.pulse

import assets.UiAssets

import device.DeviceInfo

import i18n.translate

import layout.VerticalLayout

import errors.ErrorReporter

import network.NetworkMonitor

import rs.core.MpLogger
import rs.core.severe
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.LayoutContainer

import landscape.LandscapeChangeEvent
import landscape.LandscapeNest

import platform.AppConfig
import support.RetryTimer

import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.ProgressBar

abstract class LandscapePanel(private val nest: LandscapeNest) : SkinnedContainer(LayoutContainer(buildFrame(checkNotNull(nest.stage)))) {
    companion object PanelFactory {
        private fun buildFrame(stage: Stage): VerticalLayout {
            val scale = stage.uiManager.scale
            val layout = VerticalLayout()
            layout.setAlignment(5)
            layout.setPadding(4 * scale)
            return layout
        }
    }

    /**
     * Cached copy of nest.landscape that landscapeChangeHandler updates, so listeners can still be
     * detached from the old landscape's task after the nest has switched.
     */
    private var landscape = nest.landscape

    protected var retryTimer: RetryTimer
    /**
     * Run by retryTimer; it asks again without forcing a reload, and only if the task still holds
     * an error.
     */
    private val errorCheckCallback = {
        if (landscape.contentTask.error != null) {
            requestContent(false)
        }
    }

    /**
     * The timer is reset before a forced reload so an automatic retry does not overlap the manual
     * one.
     */
    private val reloadListener = EventListener<RsButton> {
        retryTimer.reset()
        requestContent(true)
    }

    private val messageLabel: RsButton
    private val progressBar: ProgressBar
    private val retryButton: RsButton
    /**
     * True exactly while onConnectionChange is subscribed to NetworkMonitor.onChange.
     */
    private var needsReconnect = false
    /**
     * Set by subclasses to keep the panel hidden even when there is a message to show.
     */
    protected var collapsed = false

    // Listens for connectivity changes only while the content task has an error
    private fun updateRetryButton() {
        var contentTask = landscape.contentTask
        if (contentTask.error != null) {
            if (!needsReconnect) {
                needsReconnect = true
                NetworkMonitor.onChange.subscribe(::onConnectionChange)
            }
        } else {
            if (needsReconnect) {
                needsReconnect = false
                NetworkMonitor.onChange.unsubscribe(::onConnectionChange)
            }
        }
    }

    /**
     * A task that starts again cancels any pending automatic retry.
     */
    private val contentStartHandler: (TaskEvent) -> Unit = { _: TaskEvent ->
        if (retryTimer.isRunning) {
            retryTimer.stop()
        }
        refreshPanel()
    }

    /**
     * Converts task units into a percentage. For example, 3 of 12 units gives 25. When 0 of 0
     * units gives NaN, the bar shows 0 instead.
     */
    private val progressListener = EventListener<Event> {
        var task = landscape.contentTask
        var units = task.units.toFloat()
        var total = task.totalUnits
        var progress = units / total
        if (progress.isNaN()) {
            progress = 0f
        }
        var value = 100 * progress
        this.progressBar.setProgress(value)
    }

    /**
     * The error is expected to carry an errorEvent, and without one this throws. The retry timer
     * starts only while the network is connected. When offline, updateRetryButton has already
     * subscribed to connectivity, so the retry waits for the connection.
     */
    private val errorListener = EventListener<TaskEvent> {
        updateRetryButton()
        var task = landscape.contentTask
        if (task.error != null) {
            if (task.errorEvent == null) {
                var error = task.error
                throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + error + ", contentTask.isFinished()=" + task.isFinished)
            }
            var isAvailable = NetworkMonitor.isConnected
            if (isAvailable) {
                retryTimer.start()
            }
        }
        refreshPanel()
    }

    /**
     * Connectivity listening stops here even if the finished task still holds an error, and the
     * timer is cleared. A cancelled task leaves the panel as it is.
     */
    private val finishListener = EventListener<TaskEvent> {
        this.updateRetryButton()
        val task = this.landscape.contentTask
        this.threadController.checkThread()
        this.retryTimer.reset()
        if (this.needsReconnect) {
            this.needsReconnect = false
            NetworkMonitor.onChange.unsubscribe(::onConnectionChange)
        }
        if (!task.isCancelled) {
            this.refreshPanel()
        }
    }

    /**
     * Detaches from the old task and withdraws its content request, then attaches the same four
     * listeners to the new task. If the new task already failed, a forced reload is requested at
     * once.
     */
    private val landscapeChangeHandler: (LandscapeChangeEvent) -> Unit = { e ->
        if (e.oldLandscape != null) {
            val oldTask = e.oldLandscape.contentTask
            oldTask.onStartSignal.remove(contentStartHandler)
            oldTask.onProgressSignal.removeListener(progressListener)
            oldTask.onErrorSignal.removeListener(errorListener)
            oldTask.onFinishSignal.removeListener(finishListener)
            if (e.oldLandscape.isContentRequested) {
                e.oldLandscape.setContentRequested(false, true)
            }
        }
        val newTask = checkNotNull(e.newLandscape).contentTask
        newTask.onStartSignal.add(contentStartHandler)
        newTask.onProgressSignal.addListener(progressListener)
        newTask.onErrorSignal.addListener(errorListener)
        newTask.onFinishSignal.addListener(finishListener)
        landscape = checkNotNull(e.newLandscape)
        retryTimer.reset()
        if (newTask.error != null) {
            requestContent(true)
        }
        refreshPanel()
    }

    init {
        // Created in init rather than at declaration because its callback is the
        // errorCheckCallback field above.
        retryTimer = RetryTimer(errorCheckCallback)
        val stage = checkNotNull(nest.stage)
        retryTimer.name = "LandscapePanel, stage=" + stage.name
        name = "landscapePanel"
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        val theme = checkNotNull(uiManager.theme)

        messageLabel = RsButton().apply {
            name = "RsButtonTransparent"
            setAlphaName("alpha")
            setColorName("color")
            isInteractive = false
            initialize()
            label.setFontStyle(theme.fontStyle)
            isVisible = false
        }
        // content is the LayoutContainer that was passed to the superclass constructor, so all
        // three controls go into the vertical frame.
        val container = checkNotNull(content) as LayoutContainer
        container.addChild(messageLabel)

        progressBar = ProgressBar().apply {
            setBarColor(0xffffff)
            setTrackColor(0xffffff)
            setBarAlpha(0.8f)
            setTrackAlpha(0.2f)
            height = 8 * scale
        }
        container.addChild(progressBar)

        retryButton = RsButton().apply {
            name = "RsButtonTransparent"
            setAlphaName("alpha")
            setColorName("color")
            initialize()
            label.setFontStyle(theme.fontStyle)
            label.setText(translate("Retry"))
            setIconPosition(2)

            if (DeviceInfo.isTv()) {
                setFocusable(true)
            }

            setPressable(true)
            onClick.addListener(reloadListener)
            setIcon(UiAssets.getInstance().getIcons().createSprite("reload"))
            pivotX = 0 * scale
            pivotY = 0 * scale
            minWidth = 44 * scale
            minHeight = 44 * scale
            isVisible = false
        }
        container.addChild(retryButton)
    }

    /**
     * A task that has an error and is still running is asked to reload. An error on a stopped task
     * is reported rather than retried. The panel starts hidden, and refreshPanel decides whether
     * to show it.
     */
    override fun doStageAdded() {
        super.doStageAdded()

        updateRetryButton()

        val task = landscape.contentTask
        val error = task.error
        if (error != null) {
            if (task.isRunning) {
                requestContent(true)
            } else {
                ErrorReporter.report(
                    IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=$error")
                )
            }
        }

        nest.onLandscapeChange.add(landscapeChangeHandler)

        task.onStartSignal.add(contentStartHandler)
        task.onProgressSignal.addListener(progressListener)
        task.onErrorSignal.addListener(errorListener)
        task.onFinishSignal.addListener(finishListener)

        isVisible = false
        refreshPanel()
    }

    /**
     * Leaving the stage also withdraws the landscape's content request, so loading is not kept
     * alive for a panel that is off screen.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()

        nest.onLandscapeChange.remove(landscapeChangeHandler)

        val task = landscape.contentTask
        task.onStartSignal.remove(contentStartHandler)
        task.onProgressSignal.removeListener(progressListener)
        task.onErrorSignal.removeListener(errorListener)
        task.onFinishSignal.removeListener(finishListener)

        if (landscape.isContentRequested) {
            landscape.setContentRequested(false, true)
        }
    }

    /**
     * Only a transition to connected matters. The request is posted through the stage's thread
     * controller instead of being made directly in the network callback.
     */
    private fun onConnectionChange() {
        if (NetworkMonitor.isConnected) {
            if (needsReconnect) {
                needsReconnect = false
                NetworkMonitor.onChange.unsubscribe(::onConnectionChange)
            }
            checkNotNull(stage).threadController.post {
                requestContent(true)
            }
        }
    }

    private fun requestContent(needReload: Boolean) {
        landscape.setContentRequested(true, needReload)
        refreshPanel()
    }

    /**
     * contentTask comes from the cached field, while the shadowing local landscape, which supplies
     * info, is read fresh from the nest. An error with manifest name X and a user message gives
     * 'Landscape "X"' followed by the message on a new line. Without a user message it gives
     * 'Landscape "X" Error'. A running task without an error shows the loading text. Otherwise the
     * label is hidden.
     */
    protected fun refreshPanel() {
        var contentTask = landscape.contentTask
        var landscape = nest.landscape
        var visible = false
        var stage = checkNotNull(nest.stage)
        var scale = stage.uiManager.scale
        var pad = 20 * scale
        // Keeps the label 20 scaled pixels narrower than the display so that long error text
        // wraps.
        var maxWidth = DeviceInfo.displayWidth - pad
        checkNotNull(messageLabel.getLabel()).setMaxWidth(maxWidth)
        var error = contentTask.error
        var info = landscape.info
        var description = info?.manifest?.name
        if (error != null) {
            var msg = translate("Landscape")
            if (description != null) msg += " \"" + translate(description) + "\""
            var detail = error.userMessage
            if (detail != null) {
                msg = """
                    $msg
                    ${translate(detail)}
                    """.trimIndent()
            } else msg += " " + translate("Error")
            messageLabel.setText(msg)
            visible = true
        } else if (contentTask.isRunning) {
            var msg = translate("Loading landscape...")
            messageLabel.setText(msg)
            visible = true
        }
        messageLabel.isVisible = visible
        // The progress bar shows only while loading with no error, so a failed task shows the
        // message and retry button without the bar.
        var progNow = contentTask.isRunning && error == null
        progressBar.isVisible = progNow
        var units = contentTask.units.toFloat()
        var total = contentTask.totalUnits
        var progress = units / total
        if (progress.isNaN()) {
            progress = 0f
        }
        var value = 100 * progress
        progressBar.setProgress(value)
        var retryNow = error != null
        if (error != null) {
            // An error without an errorEvent throws in debug builds. Otherwise it is logged as
            // severe, with the stack and a limited log attached.
            var fine = contentTask.errorEvent != null
            if (!fine) {
                var finished = contentTask.isFinished
                val errorCrash = error
                val landscapeCrash = this.landscape
                val stackText = errorCrash.stackTraceToString()
                val logText = MpLogger.buildLimitedLog()
                val detailsCrash = """
                    error=$errorCrash, contentTask.isFinished()=$finished, landscape=$landscapeCrash, error.constructionStack...
                    $stackText
                    log...
                    $logText
                    """.trimIndent()
                if (AppConfig.isDebug) {
                    throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $detailsCrash")
                } else {
                    severe("LandscapePanel, contentTask.getErrorEvent() is null\n$detailsCrash")
                }
            }
        }
        retryButton.isVisible = retryNow
        // The panel is shown only when there is a message and the subclass has not collapsed it.
        isVisible = !collapsed && visible
        // The content is measured again too: its message, progress and retry were shown or hidden.
        (content as LayoutContainer).invalidate()
        invalidate()
        validateNow()
    }

    /**
     * The timer is disposed and the connectivity subscription is dropped so no callback reaches a
     * disposed panel.
     */
    override fun doDispose() {
        retryTimer.dispose()
        if (needsReconnect) {
            needsReconnect = false
            NetworkMonitor.onChange.unsubscribe(::onConnectionChange)
        }
        super.doDispose()
    }
}
