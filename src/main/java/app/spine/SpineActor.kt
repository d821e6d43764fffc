/*
 * Drives a landscape actor that renders through a Spine skeleton: it loads the skeleton archive
 * once, copies the loaded object into its own content on the actor's thread, then measures bounds
 * and marks itself loaded. Script and activity state sit in three linked properties, activity,
 * pendingActivity and activityFinished; changes to them dispatch activityEvents, batched by a
 * suppression counter. Attachments to other actors' skeletons are kept as records by actor name
 * and bound once the target's texture is ready. A randomised timer calls onPlayTick only while no
 * script, activity or release is pending. Speeds per animation feed both distance estimates and
 * current-speed queries.
 */
package app.spine

import math.Vector2
import hash.NameHashes
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.task.AsyncTask
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.script.ScriptBase
import time.Timer
import math.AngleUtils
import platform.AppConfig
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.ActorView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo

open class SpineActor(landscapeView: ActorView, body: DisplayObject) : LandscapeActor(landscapeView, body) {
    private val contentBody: DisplayObject = body

    /**
     * Optional override for computeAnimationSpeed, called with the animation name and its
     * progress; a NaN result falls through to the built-in speed rules.
     */
    var valueFunction: ((String, Float) -> Float)? = null

    /**
     * Nesting counter for runSuppressed; notifyActivityChanged dispatches only when it is zero, so
     * a compound change produces one event.
     */
    private var busyDepth = 0
    var activity: String? = null
        set(value) {
            // Assigning the value that is currently pending promotes it: the pending slot is
            // cleared silently, so that the single dispatch below reports the whole change.
            if (this.pendingActivity == value) {
                runSuppressed {
                    this.pendingActivity = null
                }
            }
            if (field == value) return

            // Only a change to or from null is allowed; replacing one named activity with another
            // throws, so it must be cleared first.
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected activity overwrite, field=$field, value=$value for ${getName()}")
            }

            field = value
            notifyActivityChanged()
        }

    var pendingActivity: String? = null
        set(value) {
            if (field == value) return

            // The same rule applies as for activity: a non-null pending value can only be replaced
            // after it has been set back to null.
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected pendingActivity overwrite, field=$field, value=$value for ${getName()}")
            }

            field = value
            notifyActivityChanged()
        }
    var activityFinished = false
        set(value) {
            // Setting true while it is already true throws; setting false when it is already false
            // does nothing and dispatches nothing.
            if (field && value) {
                throw IllegalStateException("Finishing activity for the second time for ${getName()}")
            }

            if (field == value) return

            field = value
            notifyActivityChanged()
        }
    var shown = false
        set(value) {
            if (field == value) return

            field = value
            if (!value) p("hidden")
        }
    var hidden = false
        private set
    private val phaseOffset = 0
    /**
     * Expiring delay that tick checks; null while no idle tick is scheduled.
     */
    private var pendingTick: Timer.Delay? = null
    /**
     * Set by scheduleRelease and cleared by completeRelease; while it is true, an expired tick is
     * dropped without calling onPlayTick.
     */
    var releasePending = false
        private set
    private var releaseCallback: (() -> Unit)? = null
    /**
     * Advanced by advanceRotation and set back to 0 by resetRotation; adjustTrackTime reads it to
     * start some walk clips halfway through.
     */
    var rotationState = 0
        protected set
    private var debugLogging = false
    var isLoaded = false
        private set
    var idleAnimation: String? = null
    /**
     * The single load task, shared by every later startLoad call and cancelled on dispose.
     */
    private var loadTask: AsyncTask? = null
    var mask: TraceLine? = null
    private val pivotSelected = false
    /**
     * Shows the "spot_red" attachment in the skeleton's "pivot" slot while the pivot setting is
     * on, and otherwise passes an empty name; skeletons without that slot are left unchanged.
     */
    private fun updatePivotAttachment() {
        val obj = this.spineObject
        if (!obj.skeleton.hasSlot("pivot")) return

        val attName = if (AppConfig.showActorPivots.value || pivotSelected) "spot_red" else ""
        obj.setAttachment("pivot", attName)

    }

    var zoomScaling = true
    var timeScale = 0f
    var turning = false
        private set
    var onDiagonal = false
        private set
    val isDebugLogging: Boolean
        get() = this.debugLogging

    // Dispatched once the spine content has been loaded
    val landscapeEvents = LoadEvents()
    /**
     * Receives this actor each time notifyActivityChanged fires outside a suppressed block.
     */
    val activityEvents = EventDispatcher<SpineActor>()
    var assetName = ""
    var atlasName = ""
    var skinNames: Array<String> = arrayOf()

    /**
     * The block is not wrapped in try/finally, so the counter is restored only when the block
     * returns normally.
     */
    private fun runSuppressed(block: () -> Unit) {
        this.busyDepth++
        block()
        this.busyDepth--
    }

    private fun notifyActivityChanged() {
        if (this.busyDepth == 0) this.activityEvents.dispatch(this)
    }

    /**
     * Throws when the target is not a SpineActor. It returns true only when the target's texture
     * exists and is valid, and in that case it also requires the spine object to report itself
     * loaded.
     */
    private fun isTextureReady(target: DisplayObject): Boolean {
        if (target !is SpineActor) throw IllegalStateException("Check failed.")
        val spineObject = target.spineObject
        val texture = spineObject.texture
        if (texture != null && texture.isValid()) {
            if (!spineObject.isLoaded()) throw IllegalStateException("Check failed.")
            return true
        }
        return false
    }

    /**
     * When the spine object is already loaded, the callback runs at once and null is returned.
     * Otherwise the callback runs after the load, after prepareLandscape, isLoaded and the
     * landscapeEvents dispatch, and it is skipped when the actor was disposed in between.
     */
    fun loadIfNeeded(onLoaded: ((SpineActor) -> Unit)?): AsyncTask? {
        if (this.spineObject.isLoaded()) {
            onLoaded?.invoke(this)
            return null
        }
        return this.startLoad {
            if (this.isDisposed()) return@startLoad
            prepareLandscape(this.getLandscape().requireInfo())
            this.isLoaded = true
            this.landscapeEvents.dispatch(this)
            onLoaded?.invoke(this)
        }
    }

    /**
     * Must be called on the renderer's thread. A failed task stays cached as well, so later calls
     * return it without starting a new load and without running onFinish.
     */
    private fun startLoad(onFinish: () -> Unit): AsyncTask {
        val renderer = landscapeView.getRenderer()
        renderer.getThreadController().assertThread()
        // A load already in progress or finished is shared. onFinish runs on the landscape thread
        // after the loaded object's copy, and only when the load succeeded.
        loadTask?.let { task ->
            if (task.isFinished()) {
                if (task.isSuccess()) this.getThreadController().post { onFinish() }
            } else {
                task.onFinishSignal.add { if (task.isSuccess()) this.getThreadController().post { onFinish() } }
            }
            return task
        }

        val file = landscapeView.getAssetsDir() + "/" + this.assetName + ".zip"
        val isLocalAsset = file.startsWith("assets://")
        val task: AsyncTask = if (isLocalAsset) {
            SpineLoadTask(renderer, landscapeView.getContext().spineManager, file, this.atlasName, this.skinNames)
        } else {
            SpineDownloadForLandscapeTask(this.getLandscape(), this.atlasName, this.skinNames, file, 0)
        }

        task.setOnFinishCallbackFun body@{
            // Cancelled or failed loads stop here. A successful task that yields no object also
            // never posts, so onFinish is not called.
            if (task.isCancelled() || !task.isSuccess()) return@body
            val obj = if (isLocalAsset) {
                (task as SpineLoadTask).getObj()
            } else {
                (task as SpineDownloadForLandscapeTask).getObj()
            }
            obj?.let {
                this.getThreadController().post {
                    // The loaded object's data is copied into this actor's own content object, so
                    // the display object in the scene stays the same one.
                    this.spineObject.copyFrom(it)
                    this.spineObject.setScale(1.0001f)
                    this.spineObject.setPlaying(true)
                    this.setZOrderUpdateEnabled(true)
                    // Runs after the copy because measureBounds poses the new skeleton.
                    this.updateBounds()
                    onFinish()
                }
            }
        }
        task.start()
        loadTask = task
        return task
    }
    /**
     * Five track slots; index 0 is the main track read by mainTrack and resolveRotationIndex, and
     * clearAnimationTracks empties all of them.
     */
    val tracks = arrayOfNulls<SpineTrackEntry>(5)
    val trackNames = Array(5) { "" }
    private val frameRanges: Map<String, Pair<Int, Int>> = emptyMap()
    /**
     * Milliseconds drawn for each idle-tick delay; with the debug flag it is fixed at 2000 ms.
     */
    protected var walkDelayRange: LongRange = if (AppConfig.isDebug) LongRange(2000L, 2000L) else LongRange(20000L, 30000L)
    private val altWalkDelayRange: LongRange = LongRange(20000L, 30000L)
    /**
     * Only the value 1 flips the content horizontally; any other value leaves it unflipped.
     */
    var facing = 2
        set(value) {
            if (field == value) return

            field = value
            this.setFlipX(value == 1)
        }
    /**
     * Keyed by the name of the attached actor; a record whose obj is null is still waiting for the
     * target to become ready.
     */
    private val attachments = HashMap<String, Attachment>()
    var speedMultiplier = 1f
    private var baseAnimation: String = "walk"
    var walkSpeed = 100f
    var runSpeed = 200f
    var sideSpeed = 50f
    var pivotRadius = 35f
    var arrivalDistance = 20f
    var pivotDistance = 20f
    var turnMode: TurnMode = TurnMode.BY_DIRECTION

    constructor(landscapeView: ActorView) : this(landscapeView, SpineObject(landscapeView.getRenderer(), landscapeView.getContext().spineManager))

    init {
        this.setInteractive(true)
        this.setZOrderUpdateEnabled(true)

        // The actor is kept rather than disposed on exit.
        this.toDisposeOnExit = false
    }

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    enum class TurnMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    /**
     * Stores the parameters for attachSkeletonToSlot, so that a deferred attachment can be bound
     * later with exactly the values it was requested with.
     */
    class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false

            if (slot != other.slot) return false
            if (bone != other.bone) return false
            // compareTo is used instead of ==, so NaN fields compare equal to NaN and 0.0 differs
            // from -0.0, matching the bit-based Float.hashCode used below.
            if (mass.compareTo(other.mass) != 0) return false
            if (scale.compareTo(other.scale) != 0) return false
            if (angBias.compareTo(other.angBias) != 0) return false
            if (sx.compareTo(other.sx) != 0) return false
            if (sy.compareTo(other.sy) != 0) return false
            if (x.compareTo(other.x) != 0) return false
            if (y.compareTo(other.y) != 0) return false
            if (mixDuration.compareTo(other.mixDuration) != 0) return false
            if (discardSlot != other.discardSlot) return false

            if (obj != other.obj) return false

            return true
        }

        override fun hashCode(): Int {
            var result = slot.hashCode()
            result = 31 * result + bone.hashCode()
            result = 31 * result + mass.hashCode()
            result = 31 * result + scale.hashCode()
            result = 31 * result + angBias.hashCode()
            result = 31 * result + sx.hashCode()
            result = 31 * result + sy.hashCode()
            result = 31 * result + x.hashCode()
            result = 31 * result + y.hashCode()
            result = 31 * result + mixDuration.hashCode()
            result = 31 * result + discardSlot.hashCode()
            result = 31 * result + (obj?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Attachment(slot=$slot, bone=$bone, mass=$mass, scale=$scale, " +
                "angBias=$angBias, sx=$sx, sy=$sy, x=$x, y=$y, mixDuration=$mixDuration, " +
                "discardSlot=$discardSlot, obj=$obj)"
        }
    }
    /**
     * Throws while track 0 has no entry, for example right after clearAnimationTracks.
     */
    val mainTrack: SpineTrackEntry
        get() = this.tracks[0] ?: throw IllegalStateException("Required value was null.")

    /**
     * Assumes the content is a SpineObject; doPlayChange checks this before calling it.
     */
    val spineObject: SpineObject
        get() = this.content as SpineObject

    // Returns 2 when the current frame of the main track lies inside the configured frame range, else 1
    open fun resolveRotationIndex(): Int {
        // Returns 0 when the current main animation has no frame range. Example at 30 fps with
        // duration 2 s and trackTime 2.5 s: tp is 0.5, animFrame 15 and frameCount 61. Range
        // (10,20) gives 2, while range (50,10) wraps and gives 1.
        val animation = this.trackNames[0]
        val range = this.getFrameRanges()[animation] ?: return 0
        val track = this.mainTrack
        val duration = track.trackDuration
        val tp = track.trackTime % duration

        val animFrame = (tp * 30f).toInt()
        val frameCount = Math.floor((duration * 30f).toDouble()).toFloat().roundToInt() + 1

        val start = ((range.first + this.getPhaseOffset()) % frameCount)
        val end = ((range.second + this.getPhaseOffset()) % frameCount)

        // When the range does not wrap, the endpoints count as inside it. When it wraps, or when
        // start equals end, the endpoints count as outside, so start == end matches every frame
        // except that one.
        return if (if (start < end) animFrame in start..end else animFrame < end || animFrame > start) 2 else 1
    }

    /**
     * Records the attachment unbound, then tries to bind every pending record at once.
     */
    fun attachSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        this.attachments[actorName] = Attachment(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            null
        )
        this.attachPendingSkeletons()
    }

    /**
     * Binds immediately only when the actor's texture is ready; otherwise it stores a pending
     * record for attachPendingSkeletons. isTextureReady throws for actors that are not SpineActor.
     */
    fun attachActorSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: Actor
    ) {
        val name = actor.getName() as String
        val attachedObject = if (this.isTextureReady(actor)) {
            val spineActor = actor as? SpineActor ?: throw IllegalStateException("Required value was null.")
            val obj = spineActor.spineObject
            this.spineObject.attachSkeletonToSlot(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                x,
                y,
                mixDuration,
                discardSlot,
                obj
            )
            obj
        } else {
            null
        }
        this.attachments[name] = Attachment(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            attachedObject
        )
    }

    /**
     * Width, height and xLeft include both the content scale and the actor scale, while hitRect
     * uses the content scale only. Example: bounds width 80, content scale 0.5 and actor scale 2
     * give width 80 and a hitRect width of 40.
     */
    fun updateBounds() {
        val bounds = this.measureBounds()
        val scale = this.content.getScale()
        this.xLeft = bounds.x * scale * this.getScale()
        this.width = bounds.width * scale * this.getScale()
        this.height = bounds.height * scale * this.getScale()
        this.hitRect = Rectangle(
            bounds.x * scale,
            bounds.y * scale,
            bounds.width * scale,
            bounds.height * scale
        )
    }

    fun hasActivity(): Boolean {
        return this.activity != null || this.pendingActivity != null
    }

    /**
     * A finished activity no longer counts as active, even though it is still set until
     * clearActivity.
     */
    fun isActivityActive(activity: String): Boolean {
        return (this.activity == activity || this.pendingActivity == activity) && !this.activityFinished
    }

    /**
     * Resets playback and tracks, applies the ground colour for the current distance, then calls
     * onFinishedShow before shown is set, and onShown after the turn flags and pivot are updated.
     */
    fun show() {
        val spineObject = this.spineObject
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        // All post-update listeners are dropped, including ones that other code added.
        spineObject.onPostUpdate.removeAll()
        clearAnimationTracks()
        val tf = spineObject.requestColorTransform()
        landscapeView.getContext().computeColorTransform(tf, this.getDistanceMeters(), "ground")

        spineObject.applyColorTransform()

        this.vx = 0f
        this.setZOrderUpdateEnabled(true)
        this.setVisible(true)
        this.onFinishedShow()
        this.shown = true
        this.hidden = false
        this.updateTurnFlags()
        this.updatePivotAttachment()

        onShown()
    }

    /**
     * The state is left with empty animations in setup pose, and every track slot and track name
     * is reset.
     */
    fun clearAnimationTracks() {
        this.spineObject.state.clearTracks()
        this.spineObject.state.setEmptyAnimations(0f)
        this.spineObject.skeleton.setToSetupPose()
        this.trackNames.fill("")
        this.tracks.fill(null)
        if (AppConfig.isDebug) {
            if (this.debugLogging) {
                p("===  ${this.getName()}: clear all tracks")
            }
        }
    }
    protected open fun onShown() {}

    /**
     * The factor is worldZ divided by pixels per meter; nothing is applied while zoomScaling is
     * off.
     */
    open fun updateColorTransform() {
        if (!this.zoomScaling) {
            return
        }
        val scale = this.getWorldZ() / landscapeView.getProjection().pixelsPerMeter
        val tf = this.content.requestColorTransform()
        landscapeView.getContext().computeColorTransform(tf, scale)
        this.content.applyColorTransform()
    }

    /**
     * With an idle animation set, it poses track 0 with that idle animation and applies it with a
     * zero-time update before measuring. It then clears track 0 and returns to setup pose, so
     * anything playing on track 0 is replaced.
     */
    open fun measureBounds(): Rectangle {
        val idle = this.idleAnimation
        if (idle == null) {
            return this.spineObject.getBounds(1)
        }

        val state = this.spineObject.state
        state.setAnimation(0, idle, true)
        this.spineObject.update(0f)
        val bounds = this.spineObject.getBounds(0)
        this.spineObject.state.clearTrack(0)
        this.spineObject.state.setEmptyAnimations(0f)
        this.spineObject.skeleton.setToSetupPose()
        return bounds
    }

    fun stopScriptAndHide() {
        val script = this.getScript()
        if (script != null) {
            script.cancel()
        }
        this.hide()
    }

    open fun resetRotation() {
        this.rotationState = 0
    }

    protected open fun isRequestAllowed(request: String): Boolean {
        return false
    }

    protected open fun prepareLandscape(landscapeInfo: LandscapeInfo) {}

    protected open fun onFinishedShow() {}

    protected open fun onPlayTick(deltaTime: Float) {}

    /**
     * Throws when nothing is pending, and returns when the pending value already equals activity.
     * The promotion runs suppressed, so listeners get one event; a different non-null current
     * activity makes the activity setter throw.
     */
    fun enterActivity() {
        val pendingActivity = this.pendingActivity
        if (pendingActivity == null) {
            throw IllegalStateException("pendingActivity is null on enter for ${this.getName()}")
        }
        if (this.activity == pendingActivity) {
            return
        }
        this.runSuppressed {
            this.activity = this.pendingActivity
            this.pendingActivity = null
        }
        this.notifyActivityChanged()
    }

    /** Distance covered by the clip: its speed averaged over the clip times its duration. */
    open fun getAnimationDistance(animName: String): Float {
        // Samples the speed at 20 midpoints of progress (0.025 to 0.975). For example, a constant
        // walk speed of 100 over a 1.2 s clip gives 120.
        return (0 until 20).sumOf { computeAnimationSpeed(animName, (it + 0.5f) / 20f).toDouble() }.toFloat() / 20f * this.spineObject.state.getAnimationDuration(animName)
    }

    /**
     * For each unbound record, it looks up a sibling whose name hash matches the key in the parent
     * container, which must be a Container. Records whose target is missing or not ready stay
     * pending for a later call.
     */
    fun attachPendingSkeletons() {
        for (entry in this.attachments.entries) {
            if (entry.value.obj != null) continue

            val parent = this.parent as Container
            val target = entry.key
            val targetHash = NameHashes.hash(target)
            val targetActor = parent.getChildren().find { it.nameHash == targetHash }
            if (targetActor == null || !this.isTextureReady(targetActor)) continue

            if (targetActor !is SpineActor) throw IllegalStateException("Check failed.")
            val spineActor = targetActor
            val attachedObject = spineActor.spineObject
            val attachment = entry.value
            this.spineObject.attachSkeletonToSlot(
                attachment.slot,
                attachment.bone,
                attachment.mass,
                attachment.scale,
                attachment.angBias,
                attachment.sx,
                attachment.sy,
                attachment.x,
                attachment.y,
                attachment.mixDuration,
                attachment.discardSlot,
                attachedObject
            )
            entry.value.obj = attachedObject
        }
    }

    fun advanceRotation() {
        this.rotationState = AngleUtils.nextRotation(this.rotationState)
    }

    /**
     * NaN pseudo-Z is set together with hiding, and any activity is cleared with a single event.
     */
    fun hide() {
        this.setVisible(false)
        this.shown = false
        this.hidden = true
        this.setPseudoZ(Float.NaN)
        this.clearActivity()
    }

    fun updateTurnFlags() {
        // Both flags come from the animation state and are refreshed in show.
        this.turning = this.spineObject.state.hasAnimation("walk/turn") || this.spineObject.state.hasAnimation("walk/0_to_45")
        this.onDiagonal = this.spineObject.state.hasAnimation("walk/45") || this.spineObject.state.hasAnimation("walk/from_45")
    }

    /**
     * No-op without a current or pending activity; a second call while the flag is already set
     * throws through the activityFinished setter.
     */
    fun finishActivity() {
        if (this.activity == null && this.pendingActivity == null) {
            return
        }
        this.activityFinished = true
    }

    /**
     * Only changes that cover everything or the light recompute the colour transform.
     */
    private fun onLandscapeContextChange(event: DeltaEvent?) {
        val delta = event?.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            this.updateColorTransform()
        }
    }

    /**
     * The listeners added here are removed again in doRemoved.
     */
    override fun doAdded() {
        super.doAdded()

        this.spineObject.setPlaying(this.isPlay())
        landscapeView.getContext().onChange.add(::onLandscapeContextChange)
        this.updateColorTransform()
        AppConfig.showActorPivots.add(::onShowActorPivotsChange)
    }

    override fun doDispose() {
        super.doDispose()

        // Cancelling makes the finish callback return early, so the loaded object is never copied
        // into a disposed actor.
        loadTask?.cancel()
        loadTask = null
    }

    private fun onShowActorPivotsChange(show: Boolean) {
        this.updatePivotAttachment()
    }

    override fun doPlayChange(play: Boolean) {
        // The guard avoids the cast failure in the spineObject getter while the content is some
        // other object.
        if (this.content is SpineObject) {
            this.spineObject.setPlaying(this.isPlay())
        }
    }

    override fun doRemoved() {
        super.doRemoved()

        landscapeView.getContext().onChange.remove(::onLandscapeContextChange)
        AppConfig.showActorPivots.remove(::onShowActorPivotsChange)
    }

    open fun onAnimationEvent(trackIndex: Int, data: AnimationOptions, entry: SpineTrackEntry?) {}

    /**
     * Example with base "walk": "walk/0" or "walk/from_90" with rotationState 1, or "walk/from_45"
     * with rotationState 2, jump to half the track duration; any other case is left unchanged.
     */
    fun adjustTrackTime(animName: String, track: SpineTrackEntry) {
        if (animName == this.baseAnimation + "/0" || animName == this.baseAnimation + "/from_90") {
            if (this.rotationState == 1) {
                track.setTrackTime(track.getTrackDuration() * 0.5f)
            }
            return
        }

        if (animName == this.baseAnimation + "/from_45" && this.rotationState == 2) {
            track.setTrackTime(track.getTrackDuration() * 0.5f)
        }
    }

    fun getAttachments(): HashMap<String, Attachment> {
        return this.attachments
    }

    /**
     * Throws unless scheduleRelease came first. The callback runs at most once and is then
     * cleared, and idle ticking resumes only when no script is running.
     */
    fun completeRelease() {
        if (!this.releasePending) throw IllegalStateException("Check failed.")
        this.releasePending = false
        this.releaseCallback?.invoke()
        this.releaseCallback = null
        if (this.getScript() == null) {
            this.scheduleDelayedTick()
        }
    }

    /**
     * The vector from getScaledBonePosition is modified in place; its x is multiplied by the sign
     * of the direction.
     */
    fun getFlippedBonePosition(name: String): Vector2 {
        val position = this.getScaledBonePosition(name)
        position.x = position.x * AngleUtils.sign(this.getDirection())
        return position
    }

    /**
     * Empties the slot and forgets the record, so attachPendingSkeletons will not bind that actor
     * again.
     */
    fun detachActorSkeleton(actorName: String, slot: String) {
        this.spineObject.removeSkeletonFromSlot(slot)
        this.attachments.remove(actorName)
    }

    fun getScaledBonePosition(name: String): Vector2 {
        val v = this.spineObject.getBonePosition(name)
        return v * this.getScale()
    }

    fun handleRequest(request: String): Boolean {
        return this.isRequestAllowed(request)
    }

    fun getWorldBonePosition(name: String): Vector2 {
        val position = this.getFlippedBonePosition(name)
        return position.plus(this.getWorldPositionXY())
    }

    /**
     * Throws when a release is already pending; the callback is held until completeRelease.
     */
    fun scheduleRelease(releaseCallback: () -> Unit) {
        if (this.releasePending) throw IllegalStateException("Check failed.")
        this.releaseCallback = releaseCallback
        this.releasePending = true
    }

    /**
     * All three fields are reset inside a suppressed block, so listeners get exactly one event;
     * nothing happens when no activity is set or pending.
     */
    fun clearActivity() {
        if (this.activity == null && this.pendingActivity == null) {
            return
        }
        this.runSuppressed {
            this.activity = null
            this.pendingActivity = null
            this.activityFinished = false
        }
        this.notifyActivityChanged()
    }

    /**
     * The script starts only after a successful load and only if the actor has not been disposed
     * by then.
     */
    fun loadAndRunScript(s: ScriptBase) {
        this.loadIfNeeded {
            if (this.isDisposed()) return@loadIfNeeded
            this.runScript(s)
        }
    }

    open fun getPhaseOffset(): Int = this.phaseOffset

    open fun getBaseAnimation(): String = this.baseAnimation

    fun getDefaultAnimation(): String = this.baseAnimation

    fun setBaseAnimation(value: String) {
        this.baseAnimation = value
    }

    open fun getEndAnimation(): String = this.baseAnimation + "/end"

    /**
     * Progress is trackTime divided by trackDuration without the modulo that resolveRotationIndex
     * applies. Returns 0 when track 0 is empty or its entry has no animation name.
     */
    fun getCurrentSpeed(): Float {
        val entry = this.spineObject.state.getCurrent(0)
        if (entry != null) {
            val animationName = entry.animationName
            if (animationName != null) {
                return this.computeAnimationSpeed(animationName, entry.trackTime / entry.trackDuration)
            }
        }
        return 0f
    }

    /** The script it runs in the activity it has entered (innermost running child); null while it has entered none. */
    fun currentScript(): ScriptBase? =
        generateSequence(getScript()?.takeIf { activity != null }) { (it as? app.scene.base.ActionContext)?.currentChild?.takeIf { c -> c.isRunning } }.lastOrNull()

    /**
     * Replaces any pending delay with a new random one; disposed actors schedule nothing.
     */
    fun scheduleDelayedTick() {
        if (this.isDisposed()) return

        this.pendingTick = this.createTickDelay()
    }

    /**
     * Order of checks: valueFunction, then names ending in "/turn", then the stop clips, all of
     * which give 0. Names that start with neither "walk" nor the base animation give runSpeed for
     * "run…" and |progress−0.5|·2 for the two diagonal rotations (progress 0.25 gives 0.5), and 0
     * otherwise. Everything else gives walkSpeed times speedMultiplier.
     */
    protected open fun computeAnimationSpeed(name: String, progress: Float): Float {
        val vf = this.valueFunction
        if (vf != null) {
            val value = (vf(name, progress) as Number).toFloat()
            if (!value.isNaN()) return value
        }

        if (name.endsWith("/turn")) return 0f

        val stops = listOf("${this.baseAnimation}/end", "${this.baseAnimation}/finish", "${this.baseAnimation}/stop", "rotation/0")
        if (stops.contains(name)) return 0f

        if (!name.startsWith("walk") && name != this.getBaseAnimation()) {
            if (name.startsWith("run")) return this.runSpeed

            val diag = listOf("rotation/45", "rotation/from_45")
            return if (diag.contains(name)) Math.abs(progress - 0.5f) * 2f else 0f
        }

        return this.walkSpeed * this.speedMultiplier
    }

    open fun getFrameRanges(): Map<String, Pair<Int, Int>> = this.frameRanges

    private fun createTickDelay(): Timer.Delay {
        // Landscape context mode 4 draws from the alternate range; both ranges are inclusive, in
        // milliseconds.
        val delayMs = if (this.getLandscape().context.mode == 4) {
            Random.nextLong(this.altWalkDelayRange)
        } else {
            Random.nextLong(this.walkDelayRange)
        }
        return Timer.Delay(delayMs)
    }

    /**
     * An expired delay is consumed. While a release is pending nothing is rescheduled, and
     * completeRelease restarts the timer. While an activity or script is running, a new delay is
     * drawn. Otherwise onPlayTick receives the delay in seconds, for example 25000 ms gives 25.
     */
    override fun tick(timeMs: Long) {
        super.tick(timeMs)

        val tick = this.pendingTick
        if (tick != null && tick.isExpired()) {
            this.pendingTick = null
            if (this.releasePending) return

            if (this.activity == null && this.getScript() == null) {
                this.onPlayTick(tick.getDelayMs() / 1000f)
            } else {
                this.scheduleDelayedTick()
            }
        }
    }

    companion object
}
