/*
 * Holds process-wide switches as plain mutable fields. isDebug and isDevBuild fall back to the
 * app's debuggable flag until something sets them; after that, the set value wins.
 */
package platform

import android.content.pm.ApplicationInfo
import appcore.ContextHolder
import rs.core.event.StateDispatcher

/**
 * Process-wide run-mode switches. isDebug and isDevBuild follow the app's debuggable flag; the others
 * are set by the host, launch arguments or tests. isTest: test SKUs, no random balloons, fixed delays.
 */
object AppConfig {
    /**
     * Null means not set, so the getter falls back to the debuggable flag.
     */
    private var debugSet: Boolean? = null
    private var devBuildSet: Boolean? = null
    private val debuggable: Boolean
        get() = try {
            (ContextHolder.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: UninitializedPropertyAccessException) {
            // The flag reads as false when the context holder has not been filled in yet and the
            // lateinit access throws.
            false
        }

    var isDebug: Boolean
        get() = debugSet ?: debuggable
        set(value) {
            debugSet = value
        }
    var isDevBuild: Boolean
        get() = devBuildSet ?: debuggable
        set(value) {
            devBuildSet = value
        }
    var isTest = false
    var isDemoMode = false
    var isScreenshotMode = false
    var isKiosk = false
    var isTallHeader = false
    var hasTopCutout = false
    var hideLiveButton = false
    var hideHudOffscreen = false
    var isFrozen = false
    var isRecording = false
    var isAutoPlayPaused = false
    var isSurveyMode = false
    var isPreviewMode = false
    var isOperatorMode = false
    var showHiddenActions = false
    var trackTimeFormat = false
    var dayEventsEnabled = true
    var isFastLaunch = false
    var isLaunchStuckReportDisabled = false
    var isEggHuntDisabled = false
    var isEventsDisabled = false
    var isGuideEnabled = true
    var skipFreeAppCheck = false
    var exitOnBack = false
    var pendingTaskCount: Long = 0
    /**
     * Unlike the plain flags, this one notifies listeners, and only when its value changes.
     */
    val showActorPivots = StateDispatcher(false)
}
