/*
 * Drives the village grandma actor. Init sets her assets, scale and distances, and each play tick
 * runs chooseScript. chooseScript tries in turn a cat play scene, a milk bowl take-out or take-in,
 * and then up to 64 randomly picked routines checked against ScriptConditions. A delayed tick is
 * scheduled when nothing fits or a script finishes uncancelled, and start() schedules the first
 * one. Shared village state comes from the landscape's lifePart, and landscapeInfo timestamps time
 * the milking and the milk bowl.
 */
package grandma

import app.scene.base.ActorScript
import grandma.CatGrandmaScript
import actor.VillageActor
import platform.AppConfig
import app.AppSeed
import village.CatPlayScene
import landscape.LandscapeInfoHelper
import kotlin.math.pow
import kotlin.random.Random
import kotlin.reflect.KClass
import math.Interpolation
import math.Vector2
import milking.Stool
import grandma.GrandmaAnimNames
import grandma.GrandmaRig
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.core.ActorView
import app.script.ScriptBase
import time.TimeUtil
import app.scene.base.RegionDetector
import village.ScriptConditions
import village.getTimestamp
import village.resetTimestamp
import village.setGmtTimestamp
import app.scene.base.VillageLandscape
import app.scene.base.VillageLifePart

class Grandma(view: ActorView) : VillageActor(view) {
  /**
   * Position in the skinNames() list; onTap advances it before use, so the first tap shows index
   * 1, "swim".
   */
  private var skinIndex = 0
  /**
   * Set when a cat play request is made in chooseScript and cleared by finishScript.
   */
  private var catPlayScene: CatPlayScene? = null
  /**
   * Null until onFinishedShow picks a default, which is then reused on later shows.
   */
  private var skinName: String? = null
  private val villageLandscape: VillageLandscape
  /**
   * Lazy, so it is only read after init has assigned villageLandscape.
   */
  private val state: VillageLifePart by lazy { villageLandscape.lifePart }
  /**
   * Seeded from AppSeed; drives pickScript and the milk bowl take-out odds, while the cat check
   * uses the default Random.
   */
  private val mood: Random by lazy { Random(AppSeed.next()) }
  private val grandmaRig: GrandmaRig

  init {
    // The cast throws ClassCastException if the view's landscape is not a VillageLandscape.
    this.villageLandscape = view.landscape as VillageLandscape
    grandmaRig = GrandmaRig(view)

    name = "grandma"
    assetName = "grandma"
    atlasName = "grandma"
    skinNames = arrayOf("grandma.skel")
    idleAnimation = "walk/0"
    setDirection(1)
    setScale(0.78124994f)
    pivotRadius = 54.687496f
    arrivalDistance = 17.187498f
    pivotDistance = 10.937499f
  }

  private fun canRunScript(h: GrandmaScript): Boolean {
    // Throws IllegalStateException when the script id has no entry in ScriptConditions.map.
    val data = checkNotNull(ScriptConditions.map[h.id])

    val temperatureRange = data.temperature.low..data.temperature.high
    val feelsLikeRange = data.feelsLike.low..data.feelsLike.high
    val weather = landscape.context.model.weather.current
    val hour = TimeUtil.getHour(landscape.context.momentModel.moment.localTime)
    val current = weather
    val skyType = current.sky
    val precipitation = current.precipitation
    // the felt temperature falls back to the measured one
    val feelsLike =
      if (weather.feelsLike.isProvided()) weather.feelsLike else weather.temperature

    // An empty skyTypes set accepts any sky, and temperatures that are not provided skip their
    // range check.
    if (data.seasons.contains(landscape.seasonController.getId()) &&
      (data.skyTypes.isEmpty() || data.skyTypes.contains(skyType)) &&
      (!weather.temperature.isProvided() || temperatureRange.contains(weather.temperature.getValue())) &&
      (!feelsLike.isProvided() || feelsLikeRange.contains(feelsLike.getValue()))
    ) {
      val hours = data.hours
      val first = hours.first
      // Both hour bounds are inclusive: with hours 8..18, hour 18 passes and 19 fails.
      if (hour <= hours.last && first <= hour &&
        (data.allowsRig || !grandmaRig.isActive) &&
        (data.allowsPrecipitation || !precipitation.isActive()) &&
        (data.allowsStorm || !current.isStorm)
      ) {
        return true
      }
    }
    return false
  }

  /**
   * Builds a new list on each call; the WEST region swaps "russian" for "american" and keeps the
   * same order.
   */
  private fun skinNames(): MutableList<String> {
    var skinNames: MutableList<String> =
      mutableListOf<String>("russian", "swim", "winter")
    if (villageLandscape.regionDetector.region == RegionDetector.Region.WEST) {
      skinNames = mutableListOf<String>("american", "swim", "winter")
    }
    return skinNames
  }

  /**
   * True only when the running script is a GrandmaSit or GrandmaWalk whose stateClass is its own
   * Pose class.
   */
  val isMilking: Boolean
    get() {
      val script = getScript()
      if (script == null) return false
      if (script is GrandmaSit && listOf<KClass<*>?>(GrandmaSit.Pose::class)
          .contains(script.stateClass)
      ) {
        return true
      }
      if (script is GrandmaWalk &&
        listOf<KClass<*>?>(GrandmaWalk.Pose::class).contains(script.stateClass)
      ) {
        return true
      }
      return false
    }

  private fun onTap(e: RsMotionEvent) {
    if (!state.tapSkinsEnabled) return
    skinIndex += 1
    val names = skinNames()
    // The modulo wraps the index: with three names, index 2 becomes 3 and then 0, back to the
    // regional skin.
    skinIndex %= names.size
    spineObject.getSkeleton().setSkin(names.get(skinIndex))
    // Resetting to the setup pose makes the slots show the new skin's attachments.
    spineObject.getSkeleton().setToSetupPose()
  }

  private fun pickScript(): GrandmaScript {
    // milking is due once the stool is hidden and 12 hours have passed
    if (!state.milkingStool.isVisible) {
      val elapsed = TimeUtil.now() - landscapeInfo.getTimestamp("cow_milking_timestamp")
      // 12 h is 43,200,000 ms, and the elapsed time must be strictly greater.
      val decisionTime = (12 * 60 * 60).toLong() * 1000
      if (elapsed > decisionTime) {
        return GrandmaMilking(this)
      }
    }
    var h: GrandmaScript

    // nextInt(3) yields 0, 1 or 2 with equal odds, so the else branch cannot be reached.
    val index = mood.nextInt(3)
    when (index) {
      0 -> {
        h = GrandmaWander(this)
      }

      1 -> {
        h = GrandmaSit(this, 0)
      }

      2 -> {
        h = GrandmaWalk(this)
      }

      else -> {
        throw Exception("Unknown mood")
      }
    }
    return h
  }

  /**
   * afterRun is invoked in the same load callback right after runScript returns, not when the sit
   * script ends.
   */
  fun playScriptAfter(i: Int, afterRun: () -> Unit) {
    loadIfNeeded { _ ->
      val h: GrandmaScript = GrandmaSit(this, 0)
      h.setStartPoint(i)
      this.runScript(h)

      afterRun.invoke()
    }
  }

  fun playScript(i: Int) {
    loadIfNeeded { _ ->
      val h: GrandmaScript = GrandmaWalk(this)
      h.setStartPoint(i)
      this.runScript(h)
    }
  }

  fun playScriptDismiss(i: Int) {
    loadIfNeeded { _ ->
      // dismiss milking stool first
      val milkingStool: Stool = this.state.milkingStool
      if (milkingStool.isVisible) {
        val milkingScript: ScriptBase? =
          milkingStool.script
        if (milkingScript != null) {
          milkingScript.cancel()
        }
        // Hiding the stool also makes pickScript consider milking again once 12 hours have passed.
        milkingStool.isVisible = false
      }

      val h: GrandmaScript = GrandmaMilking(this)
      h.setStartPoint(i)
      this.runScript(h)
    }
  }

  override fun createHomeEnterStep(): ActorScript.Step {
    return HomeOpenState()
  }

  fun startUserWalk() {
    runScript(GrandmaUserWalk(this))
  }

  override fun onFinishedShow() {
    // default skin by season and region
    if (skinName == null) skinName =
      if (landscape.seasonController.getId() == "winter") "winter"
      else if (villageLandscape.regionDetector.region == RegionDetector.Region.WEST) "american"
      else "russian"
    spineObject.getSkeleton().setSkin(checkNotNull(skinName))
    spineObject.getSkeleton().setToSetupPose()
  }

  override fun onPlayTick(f: Float) {
    chooseScript()
  }

  /**
   * The walk end animation falls back to its left or right variant when the skeleton lacks it.
   */
  override fun getAnimationDistance(animName: String): Float {
    if (animName == "walk/end") {
      // The points span 0 to 0.6, the same window over which computeAnimationSpeed slows the end
      // animations to zero.
      val slope =
        Interpolation.interpolate(
          Vector2(0f, walkSpeed),
          Vector2(0.6f, 0f)
        )
      var endAnim = animName
      if (!spineObject.getState().hasAnimation(endAnim)) {
        endAnim = "walk/end_left"
      }
      // If "walk/end_left" is missing too, "walk/end_right" is used without a further check.
      if (!spineObject.getState().hasAnimation(endAnim)) {
        endAnim = "walk/end_right"
      }
      return (computeAnimationDistance(endAnim, walkSpeed * speedMultiplier, slope) *
        4)
    }
    return super.getAnimationDistance(animName)
  }

  fun chooseScript() {
    if (isDisposed()) return

    val now = TimeUtil.now()

    // cat on the tree: sometimes play with it
    val context = state.cat
    // Cat play is tried with 50% odds, and only when the cat is at the TREE level.
    if (context.levelId ==
      LandscapeInfoHelper.LevelId.TREE &&
      Random.nextFloat() < 0.5f
    ) {
      val catPlay = CatPlayScene(this, context)
      // The current interaction is saved before catPlay replaces it, so it can be restored if the
      // request is refused.
      catPlayScene = catPlay; val busy = state.interactions.current; state.interactions.current = catPlay

      // On refusal, also restores the saved interaction and control falls through to the milk bowl
      // checks.
      if (context.handleRequest("play_cat_grandma").also { if (!it) state.interactions.current = busy }) {
        pendingActivity = "play_cat_grandma"
        runScript(CatGrandmaScript(this, catPlay.Entry()).apply { onFinish { finishScript(it) } })
        return
      }
    }

    val hasMilkBowl = state.milkBowl.isAttached
    // With no bowl attached, there is a 1 in 8 chance to take one out and stamp the take-out time.
    if (!hasMilkBowl && mood.nextInt(8) == 0) {
      landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
      runScript(MilkBowlScript("take_out", this))
      return
    }
    // An attached, inactive bowl is taken in after 15 minutes (900,000 ms) or as soon as it has no
    // food.
    if (hasMilkBowl &&
      !state.milkBowl.isActive &&
      (now - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") >
          15 * 60 * 1000 ||
          !state.milkBowl.hasFood()
          )
    ) {
      landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
      runScript(MilkBowlScript("take_in", this))
      return
    }

    // Each attempt draws a fresh script; a rejected one is cancelled only if it has already
    // started.
    for (attemptsCount in 64 downTo 1) {
      val h = this.pickScript()
      if (this.canRunScript(h)) {
        this.runScript(h)
        return
      }
      if (h.isStarted) {
        h.cancel()
      }
    }

    // no script fits now, schedule a delayed tick
    this.scheduleDelayedTick()
  }

  override fun doScriptFinish(script: ScriptBase) {
    if (script.isCancelled) return
    // In survey, preview or operator mode no further tick is scheduled, so she stays idle after a
    // script.
    if (!AppConfig.isSurveyMode &&
      !AppConfig.isPreviewMode &&
      !AppConfig.isOperatorMode
    ) {
      this.scheduleDelayedTick()
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    onTap.add(::onTap)
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    onTap.remove(::onTap)
  }

  override fun computeAnimationSpeed(name: String, progress: Float): Float {
    // Progress outside 0..1 is clamped first.
    val ratio = progress.coerceIn(0f, 1f)

    val smooth: Float
    when (name) {
      "walk/start" -> {
        // eases the walk speed in during the start animation
        smooth = Interpolation.normalize(ratio, 0.45f, 1f)
        // Speed is walkSpeed times the square root of smooth: smooth 0.25 gives half the walk
        // speed.
        val startSpeed = 0f + (walkSpeed - 0f) * smooth.pow(0.5f)
        return startSpeed
      }

      "walk/end", "walk/end_right", "walk/end_left" -> {
        smooth = Interpolation.normalize(ratio, 0f, 0.6f)
        // Speed falls linearly with smooth: smooth 0.5 gives half the walk speed, and 1 gives
        // zero.
        return walkSpeed + (0f - walkSpeed) * smooth
      }

      else -> {
        return super.computeAnimationSpeed(name, progress)
      }
    }
  }

  override fun getHomeExitAnimations(variant: Int): Pair<String?, String?> {
    val kickVar = GrandmaAnimNames.homeOut
    var mightKick: String? = kickVar[0]
    // Variant 1 selects homeOut[1], and any other variant selects homeOut[0]; the house clip is
    // the same for both.
    if (variant == 1) mightKick = kickVar[1]
    return Pair<String?, String?>(
      mightKick,
      "grandma/open_home_out"
    )
  }

  fun start() {
    // A bowl taken out 15 minutes ago or less triggers emptyAfterLoad before the first delayed
    // tick.
    if (TimeUtil.now() -
      landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <=
        15 * 60 * 1000
    ) {
      state.milkBowl.emptyAfterLoad()
    }

    this.scheduleDelayedTick()
  }

  private fun finishScript(it: ScriptBase) {
    this.clearActivity()
    // The interaction is cleared only if it is still a CatPlayScene, so one set elsewhere is kept.
    catPlayScene = null; if (state.interactions.current is CatPlayScene) state.interactions.current = null
  }

  /**
   * Pairs grandma's first home-in clip with the house's "grandma/open_home_in" animation.
   */
  inner class HomeOpenState : ActorScript.Step() {
    init {
      animations = Pair<String?, String?>(
        GrandmaAnimNames.homeIn[0],
        "grandma/open_home_in"
      )
    }

    override fun run() {
      this@Grandma.setDirection(1)
      val u = checkNotNull(animations)
      setSpeed(1f)
      val h: SpineTrackEntry? =
        parentScript.getAnimator().play(0, (u.first as String), false)
      val e: SpineTrackEntry? = state.house().playAnimation(
        (u.second as String),
        speed
      )
      // The two entries are linked only when both clips actually started, and the house is then
      // set to "idle".
      if (h != null && e != null) parentScript.linkedEntries.add(Pair(h, e))
      state.house().setAnimation("idle", 1f, true)
    }
  }

  companion object
}
