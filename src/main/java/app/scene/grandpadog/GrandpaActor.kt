/*
 * Drives one village character: picking and running behaviour scripts, choosing its skin, and
 * syncing its house enter and exit clips with the house door. start() subscribes to context
 * changes, then either picks a script at once or schedules a delayed tick. Each play tick feeds
 * the StateTracker and calls pickNextScript, which may start a grandma walk instead, or samples
 * candidates from pickScript and keeps the first one canRunScript accepts against the lazily built
 * spawn-rule map. doScriptFinish feeds the finished script's elapsed time back into the same
 * tracker and schedules the next tick. onFinishedShow fixes the skin once per instance and applies
 * the slot tint.
 */
package app.scene.grandpadog

import platform.AppConfig
import app.AppSeed
import app.creature.Creature
import yo.lib.mp.gl.landscape.core.ActorView
import math.Interpolation
import math.Vector2
import hash.NameHashes
import app.random.IndexRandom
import app.random.WeightedPicker
import app.scene.base.ActorScript
import actor.VillageActor
import grandma.Grandma
import grandma.GrandmaScript
import app.scene.mood.SlotNames
import app.scene.mood.StateTracker
import app.scene.pig.PigActor
import app.script.ScriptBase
import app.script.ScriptSequence
import app.spine.SpineActor
import time.TimeUtil
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineAnimationState
import app.scene.base.ActionContext
import app.scene.base.RegionDetector
import village.SpawnRule
import village.SpawnRules
import app.scene.base.VillageLandscape
import app.scene.base.VillageLifePart

class GrandpaActor(landscapeView: ActorView) : VillageActor(landscapeView) {
    /**
     * The cast throws ClassCastException if the view's landscape is not a VillageLandscape.
     */
    private val village: VillageLandscape = landscapeView.landscape as VillageLandscape
    /**
     * Lazy, so lifePart is first read when a script or helper needs it, not during construction.
     */
    private val villageLifeLazy = lazy { village.lifePart }
    /**
     * The spawn-rule map is built once, on the first canRunScript call.
     */
    private val dataLazy = lazy { createDataMap() }
    /**
     * Used only by playRandomSceneScript to pick one of three scene variants.
     */
    private val random = IndexRandom(1)
    /**
     * Seeded from AppSeed; used only to choose StepScript's step, where nextInt(2) gives 0 or 1.
     */
    private val randomizer = Random(AppSeed.next())
    /**
     * onFinishedShow loads "$skeletonName.skel", so the default "grandpa" loads "grandpa.skel";
     * setSkeletonName changes it before the next show.
     */
    private var skeletonName = "grandpa"
    /**
     * Read only in the non-winter, non-WEST branch of onFinishedShow; winter or the WEST region
     * ignore it.
     */
    private var skinOverride: String? = null
    /**
     * Stays null until the first onFinishedShow, then keeps that choice for later shows.
     */
    private var currentSkin: String? = null
    private val stateTracker = StateTracker(landscapeView)
    /**
     * Incremented before use, so the first tap shows the skin at index 1, not index 0.
     */
    private var skinIndex = 0
    /**
     * Kept in a field so that doDispose removes the same listener instance that start() added.
     */
    private val onWeatherChange: (Any?) -> Unit = { resetWalk() }

    companion object {
        private val seasonSkins = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
        val joySkins = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        /** Grandpa's short greeting clips (patty-cake intro). */
        fun introAnimations() = arrayOf("mini_scene/hello", "mini_scene/wave", "mini_scene/bow")
    }

    init {
        name = "grandpa"
        assetName = "grandpa"
        atlasName = "grandpa"
        skinNames = arrayOf("grandpa.skel", "fisherman.skel")
        idleAnimation = "walk/0"
        setDirection(1)
        scale = 0.78124994f
        pivotRadius = 54.687496f
        arrivalDistance = 17.187498f
        pivotDistance = 18.749998f
        // In test builds the range becomes 1000..1000, so every walk delay is exactly 1000 ms.
        if (AppConfig.isTest) {
            walkDelayRange = LongRange(1000L, 1000L)
        }
    }

    /**
     * True whenever the context says it is not daytime; isChickenLoaded then returns false at
     * once.
     */
    private fun isOutdoorFlagSet(): Boolean {
        return !landscape.context.isDaytime()
    }

    // Cycles through the available skins on tap when skin cycling is enabled.
    private fun onTap(e: RsMotionEvent) {
        // When tap skins are disabled, a tap leaves both the index and the skin unchanged.
        if (!getVillageLife().tapSkinsEnabled) return
        skinIndex++
        val skins = getSkinList()
        // The wrap is applied after the increment, because the list length depends on region: with
        // the five WEST skins, index 5 becomes 0.
        skinIndex = skinIndex % skins.size
        val skin = skins[skinIndex]
        spineObject.getSkeleton().setSkin(skin)
        // Resets the skeleton to its setup pose after the skin change.
        spineObject.getSkeleton().setToSetupPose()
    }

    /**
     * Called from start() and from every context change, so the tracker restarts whenever the
     * context changes.
     */
    private fun resetWalk() {
        stateTracker.reset()
    }

    private fun pickScript(): ActionContext? {
        // Phase 0 draws only from the idle pair; any other phase draws from the full weighted
        // list.
        if (stateTracker.phase() == 0) return createIdleSequence() else return createMainSequence()
    }

    private fun createIdleSequence(): ActionScene {
        // Both scripts are built before picking, and with equal weights of 1 each has the same
        // weight as the other.
        val pairs = arrayOf(
            1f to CycleScript(this, 0),
            1f to CycleScript(this, 3)
        )
        val picker = WeightedPicker(pairs)
        // The cast throws if the picked value is not an ActionScene.
        return picker.pick() as ActionScene
    }

    // Weighted random choice among the regular scripts; the chosen factory creates the script.
    private fun createMainSequence(): ActionContext? {
        // Entries are factories, so only the chosen script is constructed. When neither tracker
        // flag is set, the weights sum to 125.5, and createBestScript holds 100 of them. Frame 0
        // rises from 1 to 9 when favorsFrameScript is set. Idle rises from 0.1 to 9 when
        // favorsIdleScript is set. The best and animal factories may return null, and
        // pickNextScript then skips that attempt.
        val picker = WeightedPicker(
            arrayOf<Pair<Float, () -> ActionContext?>>(
                1f to { SceneScript(this, 0) },
                1f to { SceneScript(this, 1) },
                1f to { HomeScript(this, false) },
                1f to { HomeScript(this, true) },
                1f to { RunScript(this) },
                1f to { HelloScript(this) },
                1f to { SpinScript(this) },
                1f to { PigScript(this) },
                1f to { SleepScript(this) },
                0.4f to { WalkAnimationScript(this) },
                (if (stateTracker.favorsFrameScript()) 9.0f else 1.0f) to { FrameScript(this, 0) },
                1f to { TwoStepScript(this) },
                1f to { WinkScript(this) },
                1f to { LookScript(this) },
                1f to { StepScript(this, randomizer.nextInt(2)) },
                1f to { WaveScript(this) },
                1f to { DanceScript(this) },
                1f to { SnowScript(this) },
                1f to { RestScript(this) },
                (if (!stateTracker.favorsIdleScript()) 0.1f else 9.0f) to { IdleScript(this) },
                1f to { createAnimalScript() },
                1f to { BowScript(this) },
                100f to { createBestScript() },
                1f to { createWalkScriptAction(0) },
                1f to { SceneScript(this, 2) },
                1f to { FrameScript(this, 3) },
                1f to { FrameScript(this, 1) },
                1f to { FrameScript(this, 2) }
            )
        )
        return picker.pick().invoke()
    }

    // Picks a script for the creature type that occurs most often in the village.
    private fun createBestScript(): ActionScene? {
        // Returns null while the chicken is not loaded, and always at night through
        // isOutdoorFlagSet.
        if (!isChickenLoaded()) return null
        // Insertion order plus the strict less-than below means that on a tie the type seen first
        // wins: counts {A: 3, B: 3} keep A.
        val eventCounter = LinkedHashMap<Any?, Int>()
        getVillageLife().creatures().forEach { e: Creature -> countLandscapeEvent(eventCounter, e) }
        var bestEntry: Map.Entry<Any?, Int>? = null
        for (entry in eventCounter) {
            if (bestEntry == null) {
                bestEntry = entry
                continue
            }
            if (bestEntry.value < entry.value) {
                bestEntry = entry
            }
        }
        // No creatures means an empty map and no script.
        if (bestEntry == null) return null
        // Type ids must be Numbers, or this cast throws. Type id 25 leads to CycleScript variant
        // 1, and every other id leads to BestScript.
        val fallbackKind = (bestEntry.key as Number).toInt()
        if (fallbackKind == 25) return CycleScript(this, 1) else return BestScript(this)
    }

    /**
     * Counts creatures per typeId: the first sighting stores 1, and each later one adds 1.
     */
    private fun countLandscapeEvent(counter: MutableMap<Any?, Int>, e: Creature): Unit {
        val kind = e.typeId()
        val current = counter.get(e.typeId())
        counter.put(kind, if (current == null) 1 else current + 1)
    }

    private fun getVillageLife(): VillageLifePart {
        return villageLifeLazy.value
    }

    private fun createAnimalScript(): ActionContext? {
        val life = getVillageLife()
        // While interactions are busy this returns null, so that pickNextScript attempt is
        // skipped.
        if (life.interactions.isBusy()) return null
        return life.interactions.createScript(true)
    }

    // Checks the script's spawn rule against season, weather, time and the grandpa's state.
    private fun canRunScript(script: ActionContext): Boolean {
        // Throws IllegalStateException if the map has no rule for this script id.
        val data = dataMapValue(script.id)
        // Built from primaryRange and checked against the current temperature, not against a date.
        val dayOfMonth = data.primaryRange().component1()..data.primaryRange().component2()
        // Built from secondaryRange and checked against feels-like, or against temperature when
        // feels-like is not provided.
        val monthOfYear = data.secondaryRange().component1()..data.secondaryRange().component2()
        val thunderstormController = landscape.context.model.weather.current
        // Day of year from the moment's local time, compared with the rule's inclusive dayRange.
        val yearDay = TimeUtil.dayOfYear(landscape.context.momentModel.moment.localTime)
        val weather = thunderstormController
        // Both names hold weather.sky: one is matched against skyModes, the other against
        // "overcast".
        val season = weather.sky
        val cloudiness = weather.sky
        val gusts = if (weather.feelsLike.isProvided()) weather.feelsLike else weather.temperature
        // All conditions must hold. The season id must be in the rule's seasons. skyModes must be
        // empty or contain the sky. Temperature and feels-like each pass when not provided, and
        // otherwise must lie in their ranges. The day of year must be in range. Restricted,
        // overcast and precipitation states are each rejected unless the rule allows them.
        // Example: a primary range of 0 to 20 with a provided temperature of 25 fails.
        return data.seasons().contains(landscape.seasonController.getId()) && (data.skyModes().isEmpty() || (data.skyModes().contains(
            season
        ))) && (!weather.temperature.isProvided() || (dayOfMonth.contains(weather.temperature.getValue()))) && (
                !gusts.isProvided() || (monthOfYear.contains(gusts.getValue()))) && (
                data.dayRange().first <= yearDay && data.dayRange().last >= yearDay) && (data.allowsRestricted() || (
                !stateTracker.isRestricted())) && (data.allowsOvercast() || (cloudiness != "overcast")) && (data.allowsPrecipitation() || (!weather.precipitation.isActive()))
    }

    private fun dataMapValue(key: Any?): SpawnRule {
        // Throws when the key is absent; the cast to SpawnRule throws if the stored value has
        // another type.
        return (getDataMap().get(key) ?: throw IllegalStateException("Required value was null.")) as SpawnRule
    }

    private fun getDataMap(): Map<*, *> {
        return dataLazy.value
    }

    private fun createDataMap(): Map<*, *> {
        return SpawnRules.createMap()
    }

    fun createWalkScriptAction(i: Int = 0): ActionScene {
        // The winter season gets WinterWalkScript and every other season gets WalkScript; i
        // becomes the start delay in both cases.
        return if (landscape.seasonController.getId() == "winter") WinterWalkScript(this).also {
            it.setStartDelay(
                i
            )
        } else WalkScript(this).also { it.setStartDelay(i) }
    }

    private fun isChickenLoaded(): Boolean {
        // At night this returns false before searching the container.
        if (isOutdoorFlagSet()) return false
        val haystack = getVillageLife().container()
        val chickenName = NameHashes.hash("chicken")
        // Linear scan of the village container for the first child whose nameHash equals the hash
        // of "chicken".
        val children = haystack.children.iterator()
        var chicken: DisplayObject? = null
        while (children.hasNext()) {
            val next = children.next()
            if (next.nameHash == chickenName) {
                chicken = next
                break
            }
        }

        // False when no such child exists or when it is not a SpineActor; otherwise the result is
        // its spine load state.
        val instance = chicken as? SpineActor ?: return false
        return instance.spineObject.isLoaded()
    }

    private fun getSkinList(): List<String> {
        // WEST yields five skins and other regions six, so onTap's modulo must be taken against
        // this list each time.
        if (village.regionDetector.region == RegionDetector.Region.WEST) return listOf(
            "american",
            "naked_flowers",
            "naked_gray",
            "naked_strip",
            "winter"
        ) else return listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
    }

    /**
     * One enter-house step: it turns grandpa to direction 1, plays his home-in clip alongside a
     * house door clip, and may add a pig or grandma sideshow.
     */
    class HomeInScript(private val grandpa: GrandpaActor) : ActorScript.Step() {
        override fun run() {
            grandpa.setDirection(1)
            val life: VillageLifePart = grandpa.getVillageLife()
            // A random variant from 0 to 2 only while the step is running and grandpa is not
            // shown; otherwise 0, which is the plain entry.
            val option = if (isRunning() && !grandpa.shown) Random.nextInt(3) else 0
            // Throws IllegalStateException if the house has no door actor.
            val parent = life.house().doorActor() ?: throw IllegalStateException("Required value was null.")
            val pos = parent.getWorldPositionXZ()
            // A preset animation pair takes precedence over pickHomeInAnimation; `!!` throws if
            // either half of the preset is null.
            var animation = animations?.let { Pair(it.first!!, it.second!!) }

            if (animation == null) animation = pickHomeInAnimation(option)

            // Option 1 plays at 3x, options 2 and 3 play at 286 / 30 ≈ 9.53x, and all others at
            // 1x.
            val rate = when (option) {
                1 -> 3.0f
                2 -> 286 / 30.0f
                3 -> 286 / 30.0f
                else -> 1f
            }

            setSpeed(rate)
            val animationState = parentScript.getSpineObject().state
            // Track 0, not looping; the house clip below is started at the step's speed.
            val homeInEntry = animationState.setAnimation(0, animation.first, false)
            val houseEntry = life.house().playAnimation(animation.second, speed)

            // The pair is recorded only when both the grandpa entry and the house entry exist.
            if (homeInEntry != null && houseEntry != null) parentScript.linkedEntries.add(Pair(homeInEntry, houseEntry))

            when (option) {
                2 -> {
                    val pig: PigActor = life.pig()
                    pig.setVisible(true)
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    // The pig copies grandpa's world x and y, and its z is the door's second
                    // coordinate plus 1.
                    pig.setWorldX(grandpa.getWorldX())
                    pig.setWorldY(grandpa.getWorldY())
                    pig.setWorldZ(pos.data[1] + 1.0f)
                    pig.spineObject.setPlaying(true)
                    // nextInt(3, 6) yields 3, 4 or 5, so the sound is "pig3" to "pig5", delayed by
                    // 120 * 1000 / 30 = 4000 ms.
                    val sound = Random.nextInt(3, 6)
                    val player = parentScript.soundPlayer
                    player.playVillageDelayed(120 * 1000L / 30L, "pig$sound")
                    val snd = listOf("scene/open_door", "scene/open_door2").random(Random)
                    val h = pig.spineObject.setAnimation(0, snd, false, true)
                    h.setTimeScale(speed)
                    // The pig is hidden again when its door clip completes.
                    h.runOnComplete {
                        pig.setVisible(false)
                    }
                    if (homeInEntry != null) parentScript.linkedEntries.add(Pair(homeInEntry, h))
                    // A zero-delta update applies the new animation's first pose right away.
                    pig.spineObject.update(0.0f)
                }
                3 -> {
                    val pan: Grandma = life.grandma()
                    pan.setDirection(2)
                    pan.runScript(PanDoorScript(pan, pos))
                }
            }

            val house = life.house()
            // Adds the looping house "idle" animation after the door clip has been set.
            house.addAnimation("idle", 1.0f, true)
        }

        /**
         * When grandpa is not shown, option 1 tries "home_in/scene", and options 2 and 3 try
         * "home_in/scene_pig2" with different house clips. Any option whose clip is missing, and
         * any call while grandpa is shown, falls through to the direct or plain home-in clip
         * paired with "open_home_in".
         */
        private fun pickHomeInAnimation(option: Int): Pair<String, String> {
            val state: SpineAnimationState = grandpa.spineObject.getState()

            if (!grandpa.shown) {
                if (option != 1) {
                    if (option != 2) {
                        if (option == 3 && state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_with_pan")
                        }
                    } else if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                } else if (state.hasAnimation("home_in/scene")) {
                    return Pair("home_in/scene", "open_home_in_scene")
                }
            }

            val animation = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"

            return Pair(animation, "open_home_in")
        }

        /**
         * Grandma script that adds a 4100 ms delay, resets grandma's pose, places her by the door,
         * plays "door_open/pan" and finishes.
         */
        class PanDoorScript(private val grandma: Grandma, private val doorPosition: Vector2) :
            GrandmaScript("pan", grandma) {

            override fun onStart() {
                addDelay(4100L)
                grandma.resetPose()
                // Offset from the door: a door at (100, 40) puts grandma at (105, 41).
                grandma.setWorldPositionXZ(Vector2(doorPosition.data[0] + 5.0f, doorPosition.data[1] + 1.0f))
                playAnimation("door_open/pan")
                finish()
            }
        }
    }

    fun isBusy(): Boolean {
        // A pending release reports not busy. Otherwise this is true only for a started
        // ScriptSequence.
        if (this.releasePending) return false
        val active = getScript() ?: return false
        return active is ScriptSequence && active.isStarted
    }

    fun playFallback(): Unit {
        this.runScript(BowScript(this))
    }

    fun addGrandmaLabel(): Unit {
        val grandma = this.getVillageLife().grandma()
        // Keeps the attached grandma at her own on-screen size: a grandpa scale of 0.78 against a
        // grandma scale of 1.0 gives a ratio of 0.78 and an x offset of about -14.06.
        val scaleRatio = this.getDobScale() / grandma.getDobScale()
        val position = Vector2(-18.0f * scaleRatio, 0.0f * scaleRatio)
        this.attachActorSkeleton("grandma", "grandma", 0.0f, (-scaleRatio), 0.0f, 0.0f, 0.0f, position.data[0], position.data[1], 0.0f, true, grandma)
        // The standalone grandma is hidden while her skeleton rides on grandpa; showGrandma
        // reverses this.
        grandma.setVisible(false)
    }

    fun getStateTracker(): StateTracker {
        return stateTracker
    }

    fun showGrandma() {
        val grandma = getVillageLife().grandma()
        val name = this.name
        // Detaches the skeleton attached by addGrandmaLabel before the standalone grandma is made
        // visible again.
        detachActorSkeleton(
            "grandma",
            "grandma"
        )
        grandma.setVisible(true)
    }

    fun start() {
        landscape.context.onChange.add(onWeatherChange)
        resetWalk()
        // Context mode 4 and test builds wait for a delayed tick instead of picking a script
        // immediately.
        if (landscape.context.mode != 4 && !AppConfig.isTest) {
            pickNextScript()
        } else {
            scheduleDelayedTick()
        }
    }

    // Tries up to 64 candidates and runs the first one whose spawn rule matches.
    private fun pickNextScript() {
        // Disposed actors, frozen config and a pending release all skip picking without scheduling
        // another tick.
        if (isDisposed() || AppConfig.isFrozen) return
        if (releasePending) return
        // When grandma is hidden, there is a 5% chance of a grandma walk. Only if that fails does
        // the next check make a fresh 10% draw for a winter walk, which needs the winter season.
        if (!getVillageLife().grandma().isVisible() && Random.nextFloat() < 0.05f) {
            getVillageLife().startGrandmaWalk()
            return
        }
        val season = landscape.seasonController.getId()
        if (!getVillageLife().grandma().isVisible() && Random.nextFloat() < 0.1f && season == "winter") {
            getVillageLife().startGrandmaWinterWalk()
            return
        }
        var attempts = 64
        // attempts is decremented in the condition, so null candidates also use up one of the 64
        // tries.
        while (attempts-- > 0) {
            val candidate = pickScript() ?: continue
            if (canRunScript(candidate)) {
                // A matching candidate that is already started, or is not an ActionScene, ends the
                // search without running anything.
                if (!candidate.isStarted && candidate is ActionScene) runScript(candidate)
                return
            }
            // Rejected candidates that had already started are cancelled so they do not keep
            // running.
            if (candidate.isStarted) candidate.cancel()
        }
        // Reached only after 64 rejected or null candidates.
        scheduleDelayedTick()
    }

    override fun onFinishedShow() {
        val region = village.regionDetector.region
        // Winter gives "winter_american" in WEST and "winter2" elsewhere. Outside winter, WEST
        // gives "american" and other regions use the override or a random pick of "holiday" or
        // "normal".
        if (currentSkin == null) {
            val chosen: String = if (landscape.seasonController.getId() == "winter") {
                if (region == RegionDetector.Region.WEST) "winter_american" else "winter2"
            } else if (region == RegionDetector.Region.WEST) {
                "american"
            } else {
                skinOverride ?: listOf("holiday", "normal").random(Random)
            }
            currentSkin = chosen
        }
        // The first skin name is cleared before the skeleton is loaded from skeletonName.
        skinNames[0] = ""
        spineObject.setSkeleton("$skeletonName.skel")
        updateBounds()
        val skeleton = spineObject.getSkeleton()
        val skin = currentSkin ?: throw IllegalStateException("Required value was null.")
        skeleton.setSkin(skin)
        spineObject.getSkeleton().setToSetupPose()
        // Season skins such as "winter2" turn the tint on; "holiday" and "normal" turn it off.
        applySlotTint(seasonSkins.contains(currentSkin))
        // Finishing a pending release here means it happens only after the skeleton and skin are
        // in place.
        if (releasePending) completeRelease()
    }

    override fun onPlayTick(delta: Float) {
        // The tracker advances before picking, so phase and flags reflect this tick.
        stateTracker.update(delta)
        pickNextScript()
    }

    override fun getAnimationDistance(animName: String): Float {
        val distance: Float
        if (animName == "walk/end") {
            // Built from the points (0, walkSpeed) and (0.6, 0), the same span over which
            // computeAnimationSpeed slows the end clips.
            val slope = Interpolation.interpolate(Vector2(0.0f, walkSpeed), Vector2(0.6f, 0.0f))
            var animation = animName
            // Falls back from "walk/end" to "walk/end_left", then to "walk/end_right" when the
            // skeleton lacks each clip in turn.
            if (!spineObject.getState().hasAnimation(animation)) animation = "walk/end_left"
            distance = computeAnimationDistance(
                if (!spineObject.getState().hasAnimation(animation)) "walk/end_right" else animation,
                walkSpeed * speedMultiplier,
                slope
            ) * 4.0f
        } else {
            distance = super.getAnimationDistance(animName)
        }
        return distance
    }

    fun playSleepScript(i: Int = 0): Unit {
        // Unlike the other play helpers, the sleep action also receives the shared state tracker.
        val action = SleepScriptAction(this, stateTracker)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playRunScript(i: Int = 0): Unit {
        // Each play helper follows the same pattern: build one script, set its start delay, run
        // it.
        val action = RunScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playIdleScript(i: Int): Unit {
        val action = IdleScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playSceneScript(i: Int): Unit {
        val action = SceneScript(this, 2)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun setSkeletonName(s: String): Unit {
        skeletonName = s
    }

    fun playHelloScript(i: Int = 0): Unit {
        val action = HelloScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    override fun doScriptFinish(script: ScriptBase): Unit {
        // Cancelled scripts neither update the tracker nor schedule a tick.
        if (script.isCancelled) return
        // Elapsed time is recorded even when the auto-play, frozen or recording flags stop the
        // next tick from being scheduled. The cast throws for scripts that are not ActionContext.
        stateTracker.update((script as ActionContext).elapsed)
        if (AppConfig.isAutoPlayPaused) return
        if (AppConfig.isFrozen) return
        if (AppConfig.isRecording) return
        this.scheduleDelayedTick()
    }

    override fun createHomeEnterStep(): ActorScript.Step {
        return HomeInScript(this)
    }

    override fun doStageAdded(): Unit {
        super.doStageAdded()
        // The tap handler is added when the actor enters the stage and removed in doStageRemoved.
        this.onTap.add(this::onTap)
    }

    override fun doStageRemoved(): Unit {
        super.doStageRemoved()
        this.onTap.remove(this::onTap)
    }

    fun playSitScript(i: Int = 0): Unit {
        val action = SitScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playLookScript(i: Int = 0): Unit {
        val action = LookScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playPigScript(i: Int): Unit {
        val action = PigScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playWaveScript(i: Int): Unit {
        val action = WaveScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playWalkAnimation(i: Int): Unit {
        val action = WalkAnimationScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playWinkScript(i: Int): Unit {
        val action = WinkScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playTapScript(): Unit {
        this.runScript(TapScript(this))
    }

    fun setSkinOverride(s: String?): Unit {
        skinOverride = s
    }

    fun playSpinScript(i: Int): Unit {
        val action = SpinScript(this)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playRandomSceneScript(i: Int): Unit {
        val action = SceneScript(this, random.nextIndex(3))
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playNamedAnimation(animation: String, i: Int = 0): Unit {
        val action = NamedAnimationScript(this, animation)
        action.setStartDelay(i)
        this.runScript(action)
    }

    fun playScriptByIndex(i: Int): Unit {
        // i is used as the walk script's start delay, not as an index.
        val action = this.createWalkScriptAction(i)
        this.runScript(action)
    }

    fun playCycleScript() {
        if (releasePending) return
        // In phase 0, a normalized level above 0.5 gives variant 3 and anything else gives variant
        // 0; in other phases night gives 5 and day gives 4.
        val cycle = if (stateTracker.phase() == 0) {
            if (Interpolation.normalize(stateTracker.level(), 0.1f, 0.0f) > 0.5f) CycleScript(this, 3) else CycleScript(this, 0)
        } else if (!landscape.context.isDaytime()) {
            CycleScript(this, 5)
        } else {
            CycleScript(this, 4)
        }
        if (stateTracker.phase() == 0) {
            // Phase 0 resets the level to 0.05; other phases lower it by 0.1 with a floor of 0.05,
            // so 0.3 becomes 0.2 and 0.12 becomes 0.05.
            stateTracker.setLevel(0.05f)
        } else {
            stateTracker.setLevel(Math.max(0.05f, stateTracker.level() - 0.1f))
        }
        runScript(cycle)
    }

    override fun computeAnimationSpeed(name: String, progress: Float): Float {
        // Progress is clamped to 0..1 before any curve is applied.
        val t = progress.coerceIn(0.0f, 1.0f)
        val speed = this.walkSpeed
        when (name) {
                    "walk/end_right" -> {
                        // The end clips fall linearly from walkSpeed to 0 as delta goes from 0 to
                        // 1: a delta of 0.5 gives half walkSpeed.
                        var delta = Interpolation.normalize(t, 0.0f, 0.6f)
                        return this.walkSpeed + (0.0f - this.walkSpeed) * delta
                    }
                    "walk/end_left" -> {
                        var delta = Interpolation.normalize(t, 0.0f, 0.6f)
                        return this.walkSpeed + (0.0f - this.walkSpeed) * delta
                    }
                    "walk/end" -> {
                        var delta = Interpolation.normalize(t, 0.0f, 0.6f)
                        return this.walkSpeed + (0.0f - this.walkSpeed) * delta
                    }
                    "walk/start" -> {
                        // The start clip rises as walkSpeed times the square root of delta, so a
                        // delta of 0.25 already gives half walkSpeed.
                        var delta = Interpolation.normalize(t, 0.13333334f, 1.0f)
                        return 0.0f + speed * delta.pow(0.5f).toFloat()
                    }
                    else -> return super.computeAnimationSpeed(name, progress)
                }
    }

    fun playFrameScript(frame: Int, startDelay: Int = 0): Unit {
        val action = FrameScript(this, frame)
        action.setStartDelay(startDelay)
        this.runScript(action)
    }

    fun playGreetScript(startDelay: Int): Unit {
        // The greet helper runs SnowScript.
        val action = SnowScript(this)
        action.setStartDelay(startDelay)
        this.runScript(action)
    }

    override fun getHomeExitAnimations(variant: Int): Pair<String, String> {
        val mood = stateTracker.mood()
        // Mood 1 picks the happy clip and mood 2 the sad clip; any other mood uses the default
        // clip.
        var animation = when (mood) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }

        // When the skeleton lacks the chosen mood clip, the plain "home_out" clip is used.
        if (!spineObject.getState().hasAnimation(animation)) animation = "home_out"

        // The house clip follows whichever SlotNames home-out entry the grandpa clip matches;
        // anything else maps to "open_home_out".
        val moodHouseAnimation = if (animation == SlotNames.homeOutAnimations()[0]) "open_home_out_happy" else if (animation == SlotNames.homeOutAnimations()[1]) "open_home_out_sad" else "open_home_out"
        // If the house lacks the mood-specific door clip, it falls back to "open_home_out".
        val houseAnimation = if (getVillageLife().house().hasAnimation(moodHouseAnimation)) moodHouseAnimation else "open_home_out"
        return Pair(animation, houseAnimation)
    }

    fun isScriptBlocking(): Boolean {
        // A busy sequence reports not blocking; otherwise only ActionScene scripts are checked.
        if (isBusy()) return false
        val active = this.getScript() ?: return false
        val action = (active as? ActionScene) ?: return false
        // A CycleScript blocks while it is in its enter, play or exit state; other scripts block
        // in HomeInScript or DefaultTask state.
        if (action is CycleScript && action.stateClass in listOf(CycleScript.EnterState::class, CycleScript.PlayState::class, CycleScript.ExitState::class)) return true
        return action.stateClass in listOf(HomeInScript::class, ActorScript.DefaultTask::class)
    }

    fun playScriptTwo(startDelay: Int): Unit {
        val action = TwoStepScript(this)
        action.setStartDelay(startDelay)
        runScript(action)
    }

    fun playStepScript(step: Int, startDelay: Int = 0): Unit {
        val action = StepScript(this, step)
        action.setStartDelay(startDelay)
        runScript(action)
    }

    fun playHomeScript(twice: Boolean, startDelay: Int = 0): Unit {
        val action = HomeScript(this, twice)
        action.setStartDelay(startDelay)
        runScript(action)
    }

    fun applySlotTint(seasonSkin: Boolean): Unit {
        // Only the fourth of the eight values depends on the flag: 1 for season skins and 0
        // otherwise.
        val color = floatArrayOf(
            1.0f,
            1.0f,
            1.0f,
            if (!seasonSkin) 0.0f else 1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f
        )
        val slots = SlotNames.tintSlots()
        var index = 0
        // The same array is applied to every slot listed in SlotNames.tintSlots.
        while (index < slots.size) {
            spineObject.setSlotColorTransform(slots[index], color)
            index++
        }
    }

    fun playDanceScript(i: Int): Unit {
        val action = DanceScript(this)
        action.setStartDelay(i)
        runScript(action)
    }

    override fun doDispose() {
        super.doDispose()
        // Removes the listener that start() added to the context's onChange.
        landscape.context.onChange.remove(onWeatherChange)
    }
}
