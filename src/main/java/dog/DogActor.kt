/*
 * Drives a Spine-skinned dog actor on top of Animal. The init block sets its movement constants.
 * It starts scripts through loadIfNeeded and runScript: IdleWanderScript first, then DogBoneScript
 * or RoadEntranceDog. It also supplies per-animation speed and distance curves. Animation events
 * on track 0 pick secondary tracks: track 1 for the tail and track 2 for the head, chosen from the
 * body animation name, the lying flag and stickAlpha. Those paths need the current script to be an
 * ActionContext and return early otherwise. The bone position is held in boneValue and mirrored to
 * the landscape info attribute "bone" as JSON, which prepareLandscape reads back.
 */
package dog

import app.actor.action.Command
import animal.Animal
import animal.ActorPose
import animal.AnimalBehavior
import app.spine.AnimationOptions
import yo.lib.mp.gl.landscape.core.ActorView
import json.JsonUtils
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeInfoHelper.LevelId
import math.Interpolation
import math.Vector2
import util.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.scene.base.ActionContext
import app.scene.base.ScriptResult
import app.script.ScriptBase
import yo.lib.mp.model.landscape.LandscapeInfo

class DogActor(view: ActorView, body: DisplayObject) : Animal(view, body) {
    private var skin: String = "dirt/summer"

    private var barkEnabled: Boolean = true

    /**
     * When false, playHeadIdle and playHeadTrack do not start a new head animation on track 2.
     */
    var enabled: Boolean = true
    var nextBarkTime: Long = 0
    /**
     * Selects the happy tail track and the headIdleTracks list instead of the walking head
     * choices.
     */
    var lying: Boolean = false
    /**
     * Backing value for stickAlpha; above 0.5 every head choice becomes the looping
     * idle/tracks/head_stick.
     */
    private var stickAlphaValue: Float = 0f
    private var boneValue: BoneData? = null

    /**
     * Uses a new SpineObject, built from the view's renderer and spine manager, as the body.
     */
    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.context.spineManager))

    /**
     * Speeds are used by the distance and speed curves below; the walk delay range is 2000 to 5000
     * ms.
     */
    init {
        idleAnimation = "walk/default"
        name = "dog"
        assetName = "dog"
        atlasName = "dog"
        skinNames = arrayOf("dog.skel")
        direction = 2
        setScale(0.09374999f)
        walkSpeed = 130f
        runSpeed = 420f
        walkDelayRange = LongRange(2000L, 5000L)
        skin = "dirt/summer"
    }

    /**
     * Null unless the running script is an ActionContext; the head and tail helpers return early
     * when it is null.
     */
    private val landscapeScript: ActionContext?
        get() = script as? ActionContext

    /**
     * Picks "dirt/snow" only when the season controller reports "winter", otherwise "dirt/summer".
     */
    private fun updateSkin() {
        spineObject.skeleton.setSkin(if (landscape.seasonController.getId() == "winter") "dirt/snow" else "dirt/summer")
    }

    var stickAlpha: Float
        get() = stickAlphaValue
        set(alpha) {
        // Equal values return early, so the slot colour is not rewritten on every assignment.
        if (stickAlphaValue == alpha) {
            return
        }
        stickAlphaValue = alpha
        // The fourth entry carries the alpha; the other entries stay at 1 and 0.
        spineObject.setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, stickAlphaValue, 0f, 0f, 0f, 0f))
    }

    override fun isRequestAllowed(request: String): Boolean {
        // Any script that is not an ActionContext, or no script, denies every request; otherwise
        // the request passes only when checkRequest returns ACCEPT.
        return when (script) {
            is ActionContext -> (script as ActionContext).checkRequest(request) == ScriptResult.ACCEPT
            else -> false
        }
    }

    override fun prepareLandscape(landscapeInfo: LandscapeInfo) {
        // A missing "bone" entry leaves the current bone as it is; a stored level that resolves to
        // UNDEF makes the BoneData constructor throw.
        val bone = landscapeInfo.getJson("bone")?.let { BoneData(it) }
        if (bone != null) {
            setBone(bone)
        }
    }

    override fun createPoseAction(pose: ActorPose): Command {
        return DogPoseHelper(pose)
    }

    override fun onFinishedShow() {
        // The bone_1 attachment is set only while active, but the skin is refreshed in every case.
        if (active) {
            spineObject.setAttachment("bone_1", "bone_1")
        }
        updateSkin()
    }

    override fun getInitialAction(): AnimalBehavior {
        return IdleWanderScript(this)
    }

    override fun onPlayTick(dt: Float) {
        // Each play tick asks for a fresh DogBoneScript through playIdle.
        playIdle()
    }

    override fun getAnimationDistance(animName: String): Float {
        val distance: Float
        // walk/end mirrors computeAnimationSpeed: walkSpeed * 0.96428573 covers the constant-speed
        // span, and the interpolate term covers the final 0.964 to 1 stretch. With walkSpeed 130,
        // the first term is about 125.4.
        if (animName == "walk/end") {
            val interpolationFactor = 0.96428573f
            val speedArea = walkSpeed * interpolationFactor + Interpolation.interpolate(Vector2(interpolationFactor, walkSpeed), Vector2(1.0f, 0.0f))
            var actualAnimName = animName
            // Falls back to walk/end_left, then to walk/end_right, and the second fallback applies
            // only when end_left is also missing. The ratio speedArea / walkSpeed is passed on,
            // and the result is divided by 1.4.
            if (!spineObject.state.hasAnimation(actualAnimName)) {
                actualAnimName = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(actualAnimName)) {
                actualAnimName = "walk/end_right"
            }
            distance = calculateAnimDistance(actualAnimName, walkSpeed * speedMultiplier, speedArea / walkSpeed) / 1.4f
        }
        else if (animName == "run/end") {
            // The three terms follow the run/end speed curve: run to walk over 0 to 0.3056,
            // constant walkSpeed over 0.5278 (0.8333 minus 0.3056), then walk to 0 from 0.8333 to
            // 1.
            val speedArea = Interpolation.interpolate(Vector2(0.0f, runSpeed), Vector2(0.30555555f, walkSpeed)) + walkSpeed * 0.5277778f + Interpolation.interpolate(Vector2(0.8333333f, walkSpeed), Vector2(1.0f, 0.0f))
            distance = calculateAnimDistance(animName, runSpeed, speedArea / runSpeed)
        } else {
            distance = super.getAnimationDistance(animName)
        }
        return distance
    }

    override fun onAnimationEvent(trackIndex: Int, data: AnimationOptions, entry: SpineTrackEntry?) {
        // Only track 0 events matter. They are handled when the event entry is not the current
        // track 0 entry, or when the head track 2 is not active, and only for events that are not
        // queued.
        val script: ActionContext = landscapeScript ?: return
        if (trackIndex != 0) {
            return
        }
        if (entry != tracks[0] || !script.animator.isTrackActive(2)) {
            if (!data.isQueued) {
                // Listeners on the old head and tail entries are removed before new tracks are
                // chosen.
                val headEntry = tracks[2]
                headEntry?.removeListener()
                val tailEntry = tracks[1]
                tailEntry?.removeListener()

                // The second value is the tail time scale: 1 when lying, otherwise a random tail
                // where tail_happy gets a scale between 0.4 and 0.6.
                val idleSetup = if (lying) {
                    kotlin.Pair("idle/tracks/tail_happy", 1f)
                } else {
                    listOf(
                            kotlin.Pair("idle/tracks/tail_1", 1f),
                            kotlin.Pair("idle/tracks/tail_2", 1f),
                            kotlin.Pair("idle/tracks/tail_happy", 0.4f + Random.nextFloat() * 0.2f)
                    ).random(Random)
                }

                // This is only read in the transition branch below, which runs only when
                // stickAlpha is above 0.5, so there it is always the looping head_stick.
                var idleHeadSetup = if (stickAlpha > 0.5f) {
                    kotlin.Pair("idle/tracks/head_stick", true)
                } else {
                    if (lying) {
                        listOf(
                                kotlin.Pair("idle/tracks/head_2", false),
                                kotlin.Pair("idle/tracks/head_barks", false),
                                kotlin.Pair("idle/tracks/head_breath", false)
                        ).random(Random)
                    } else {
                        listOf(
                                kotlin.Pair("${script.actor.getDefaultAnimation()}/tracks/default_head", false),
                                kotlin.Pair("idle/tracks/head_barks", false)
                        ).random(Random)
                    }
                }
                // Branch order matters: run/walk_run and run/run_walk are caught by the first two
                // branches, so the third branch acts on walk/start, walk/end, run/start and
                // run/end.
                if (setOf("run/run_walk", "walk/default", "walk/stay").contains(trackNames[0])) {
                    playHeadTrack(data.mixDuration)
                } else if (setOf("run/walk_run", "run/default").contains(trackNames[0])) {
                    playHeadIdle(data.mixDuration)
                } else if (setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk").contains(trackNames[0])) {
                    if (stickAlpha > 0.5f) {
                        script.animator.playAnimation(2, AnimationOptions(
                                trackName = idleHeadSetup.first,
                                loop = idleHeadSetup.second,
                                queue = false,
                                queueLoop = data.isLooping,
                                queueDuration = 0f,
                                mixDuration = data.mixDuration))
                    }
                } else if (trackNames[0].startsWith("idle/") && !trackNames[0].startsWith("idle/new")) {
                    // Idle body animations, except those under idle/new, get a looping tail. The
                    // head track is stopped and the chosen tail time scale is applied.
                    script.animator.playAnimation(1, AnimationOptions(
                            trackName = idleSetup.first,
                            loop = true,
                            queue = false,
                            queueLoop = data.isLooping,
                            queueDuration = 0f,
                            mixDuration = data.mixDuration))
                    // A NaN or infinite mix duration falls back to 0.3 s.
                    script.animator.stop(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.3f)
                    val tailTrack = tracks[1]
                    tailTrack?.timeScale = idleSetup.second
                } else if (trackNames[0] == "jump/default") {

                    // A jump stops the tail and plays the stick head once.
                    script.animator.stop(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.2f)
                    script.animator.playAnimation(2, AnimationOptions(
                            trackName = "jump/default_head_stick",
                            loop = false,
                            queue = false))
                }
                else if (trackNames[0].startsWith("walk/turn")) {
                    // Turns stop both the tail and the head, with a 0.35 s fallback mix.
                    script.animator.stop(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                    script.animator.stop(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                } else if (trackNames[0] == "run/turn") {
                    script.animator.stop(1, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                    script.animator.stop(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                } else {
                    // Every other body animation stops only the head track.
                    script.animator.stop(2, if (data.mixDuration.isFinite()) data.mixDuration else 0.35f)
                }
            }
        }
    }

    override fun doScriptFinish(script: ScriptBase) {
        // Cancelled scripts do not schedule another tick.
        if (script.isCancelled) return
        scheduleDelayedTick()
    }

    override fun computeAnimationSpeed(name: String, progress: Float): Float {
        // Progress is clamped to [0, 1] for every case except the entrance turn, which reads the
        // raw progress.
        val lprogress: Float = progress.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                val interpolationFactor = 0.25
                // The speed rises as progress to the power 0.25. At progress 0.0625 the factor is
                // 0.5, giving 65 with walkSpeed 130.
                0f + (walkSpeed - 0f) * Math.pow(lprogress.toDouble(), interpolationFactor).toFloat()
            }
            "walk/end" -> {
                val interpolationFactor = 0.96428573f
                // Holds walkSpeed until 0.964, then moves toward 0 by the normalized factor over
                // the last stretch.
                if (lprogress < interpolationFactor) walkSpeed else {
                    val f = Interpolation.normalize(lprogress, interpolationFactor, 1f)
                    walkSpeed + (0f - walkSpeed) * f
                }
            }
            "run/end" -> {
                val interpolationFactor = 0.8333333f
                // Below 0.8333 the speed moves from runSpeed toward walkSpeed, normalized over 0
                // to 0.3056. After that it moves from walkSpeed toward 0.
                if (lprogress < interpolationFactor) {
                    val f = Interpolation.normalize(lprogress, 0f, 0.30555555f)
                    runSpeed + (walkSpeed - runSpeed) * f
                } else {
                    val f = Interpolation.normalize(lprogress, interpolationFactor, 1f)
                    walkSpeed + (0f - walkSpeed) * f
                }
            }
            "entrance_script/turn_walking_start" -> {
                val f = progress
                // At progress 0.5 this gives 20; progress above 1 gives a negative value.
                40f * (1 - f)
            }
            "entrance_script/walking" -> 40f
            "entrance_script/start_run" -> 40f
            "entrance_script/end_run" -> 40f
            "walk/stay" -> 0f
            "entrance_script/run" -> 40f
            "jump/default" -> {

                // Throws if track 0 is empty. At progress 0.5 with time scale 1, the speed is
                // walkSpeed, which is 130.
                val ts = checkNotNull(tracks[0]).timeScale
                val result = (if (lprogress < 0.36363637f) runSpeed else walkSpeed) * ts
                result
            }
            else -> super.computeAnimationSpeed(name, progress)
        }
    }

    fun playRandomSpeech() {
        // One of four demo names is picked, and the script is started only after loadIfNeeded runs
        // the block.
        val name = RandomUtils.pick(arrayOf("bone", "dinoSkull", "helmet", "chest"))
        loadIfNeeded {
            val script = DogBoneScript(this)
            script.playDemoBone(name)
            this.runScript(script)
        }
    }

    fun playIdle() {
        loadIfNeeded { _ ->
            val script = DogBoneScript(this)
            script.chooseNextDigAction()
            this.runScript(script)
        }
    }

    fun playWalk() {
        loadIfNeeded { _ ->
            this.runScript(RoadEntranceDog(this))
        }
    }

    /**
     * Starts the actor by scheduling a delayed tick, the same step doScriptFinish takes after an
     * uncancelled script.
     */
    fun start() {
        scheduleDelayedTick()
    }

    /**
     * The distance parameter is used as the mix duration on track 2. The tail track 1 is stopped
     * with 0.1 s in every case that reaches the end.
     */
    private fun playHeadIdle(distance: Float) {
        val script: ActionContext = landscapeScript ?: return

        val headSetup = if (stickAlpha > 0.5f) {
            kotlin.Pair("idle/tracks/head_stick", true)
        } else {
            if (lying) {
                kotlin.Pair(headIdleTracks.random(Random), false)
            } else {
                listOf(
                        kotlin.Pair("${script.actor.getDefaultAnimation()}/tracks/default_head", false),
                        kotlin.Pair("idle/tracks/head_barks", false)
                ).random(Random)
            }
        }
        val t = script.elapsed
        // The head clip length is divided by the script and track speed scales. For example, a 2 s
        // clip with a combined scale of 2 counts as 1 s of elapsed script time.
        val animationDuration = (spineObject.state.getAnimationDuration(headSetup.first) / (script.speedScale * script.getSpeedScale(2, headSetup.first)))
        // When enough time has not passed, or the actor is disabled, the head track is stopped
        // instead, with a fallback mix of 0.1 s.
        if (t > animationDuration && enabled) {
            script.animator.playAnimation(2, AnimationOptions(
                    trackName = headSetup.first,
                    loop = headSetup.second,
                    queue = false,
                    queueLoop = false,
                    queueDuration = 0f,
                    mixDuration = distance))
        }
        else {
            script.animator.stop(2, if (distance.isFinite() && !distance.isNaN()) distance else 0.1f)
        }
        script.animator.stop(1, 0.1f)
    }

    /**
     * Same selection as playHeadIdle, except that non-lying walking uses walkTrackNames and the
     * check is >=. Nothing is stopped on track 2 when the check fails.
     */
    private fun playHeadTrack(distance: Float = Float.NaN) {
        val script: ActionContext = landscapeScript ?: return

        val headSetup = if (stickAlpha > 0.5f) {
            kotlin.Pair("idle/tracks/head_stick", true)
        } else {
            if (lying) {
                kotlin.Pair(headIdleTracks.random(Random), false)
            } else {
                kotlin.Pair(walkTrackNames.random(Random), false)
            }
        }
        val t = script.elapsed
        val animationDuration = (spineObject.state.getAnimationDuration(headSetup.first) / (script.speedScale * script.getSpeedScale(2, headSetup.first)))
        if (t >= animationDuration && enabled) {
            val headTrack = script.animator.playAnimation(2, AnimationOptions(
                    trackName = headSetup.first,
                    loop = headSetup.second,
                    queue = false,
                    queueLoop = false,
                    queueDuration = 0f,
                    mixDuration = distance))
            // When the listener reports track index 3, a new head track is chosen with a NaN mix
            // duration.
            headTrack?.setListener { _, trackIndex, _, _ ->
                if (trackIndex == 3) {
                    playHeadTrack()
                }
            }
        }
        script.animator.stop(1, 0.1f)
    }

    fun getBone(): BoneData? = boneValue

    fun setBone(value: BoneData?) {
        // BoneData does not override equals, so this compares references; a new object with the
        // same values still rewrites the attribute. Null writes a null attribute.
        if (boneValue == value) return
        boneValue = value
        getLandscape().requireInfo().setAttribute("bone", value?.toJson())
    }

    /**
     * Holds a horizontal position and a level. It round-trips through JSON with the keys "x" and
     * "level".
     */
    inner class BoneData {
        val x: Float
        val level: LevelId

        constructor(x: Float, levelId: LevelId) {
            this.x = x
            this.level = levelId
        }

        constructor(json: JsonObject) {
            x = JsonUtils.getFloat(json, "x")
            // A missing level string is passed as empty, and check throws IllegalStateException
            // for any result equal to UNDEF.
            level = LevelId.fromId(JsonUtils.getString(json, "level") ?: "")
            check(level != LevelId.UNDEF)
        }

        fun toJson(): JsonObject {
            // LinkedHashMap keeps "x" ahead of "level" in the output.
            val json = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(json, "x", x)
            JsonUtils.putString(json, "level", level.key)
            return JsonObject(json)
        }
    }

    companion object {
        /**
         * Nineteen walking head clips, picked at random by playHeadTrack when the dog is neither
         * lying nor holding the stick.
         */
        private val walkTrackNames = arrayOf(
                "walk/tracks/11_track",
                "walk/tracks/12_track",
                "walk/tracks/21_track",
                "walk/tracks/22_track",
                "walk/tracks/31_track",
                "walk/tracks/32_track",
                "walk/tracks/41_track",
                "walk/tracks/42_track",
                "walk/tracks/51_track",
                "walk/tracks/61_track",
                "walk/tracks/62_track",
                "walk/tracks/71_track",
                "walk/tracks/72_track",
                "walk/tracks/81_track",
                "walk/tracks/82_track",
                "walk/tracks/83_track",
                "walk/tracks/91_track",
                "walk/tracks/92_track",
                "walk/tracks/93_track"
        )

        /**
         * Head clips for the lying dog, used by playHeadIdle and playHeadTrack when stickAlpha is
         * 0.5 or less.
         */
        private val headIdleTracks = arrayOf(
                "idle/tracks/head_2",
                "idle/tracks/head_barks",
                "idle/tracks/head_breath"
        )
    }
}
