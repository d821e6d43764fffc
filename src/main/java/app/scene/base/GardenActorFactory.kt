/*
 * Builds the garden scene's Spine actors and props for a village landscape, places them and
 * registers their animation sound events. Each create* method makes an actor, gives it the
 * renderer's ticker and registers onLoad/onReady callbacks. Those callbacks, kept in the
 * companion, set skins, tint shadows with life.overlayColor, stand actors on navigation nodes and
 * add them to life.stage. The load* methods build SpineLoadTasks over grandpa.zip, and each task's
 * finish handler passes the loaded SpineObject to the caller's callback; addTree, addTreeOverlay,
 * addStump, addWell and setupSnowmanDisplay accept such objects. The factory keeps only the life
 * reference and reads everything else through getters on each access.
 */
package app.scene.base

import animation.AnimatedActor
import app.scene.grandpadog.GrandpaActor
import app.scene.grandpadog.SpineHelper
import app.spine.SpineActor
import cat.script.CatActor
import circle.CircleScript
import circle.SkelActor
import color.ColorFactory
import color.ColorUtils
import platform.AppConfig
import cow.ShadowActor
import dog.DogActor
import math.Vector2
import grandma.Grandma
import horse.GreyHorseActor
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import time.Ticker
import tractor.TractorActor
import yo.lib.mp.gl.landscape.core.ActorView

/**
 * Passed as the renderer argument to every SpineLoadTask built in this class.
 */
private val VillageLandscape.renderer get() = getActorView().getRenderer()
/**
 * Passed as the asset manager argument to every SpineLoadTask built in this class.
 */
private fun VillageLandscape.getAssetManager() = context.spineManager

/**
 * Holds no state of its own beyond life: every private property below is a getter re-evaluated on
 * each access, so it always reads life's current landscape and stage.
 */
class GardenActorFactory(private val life: VillageLifePart) {
    private val hostContext: VillageLandscape
        get() = life.villageLandscape

    private val factory: ActorView
        get() = hostContext.getActorView()

    private val stage: Container
        get() = life.stage

    /**
     * All load* methods read from this one archive under the "grandpa" name, changing only the
     * skeleton file they ask for.
     */
    private val archivePath: String
        get() = factory.assetsDir + "/grandpa.zip"

    /**
     * Assigned to each actor built by the create* methods, except the SkelActor and the
     * GrandpaActor, which get no ticker here.
     */
    val ticker: Ticker
        get() = factory.getRenderer().ticker

    /**
     * Finish listener used by loadDoor through onFinishSignal; the other loaders pass a lambda to
     * setOnFinishCallbackFun instead. A cancelled task, and a task that is neither cancelled nor
     * successful, never reach onLoaded.
     */
    class SpineLoadListener(
        private val task: SpineLoadTask,
        private val onLoaded: (SpineObject) -> Unit,
    ) : EventListener<Any?> {
        fun handleFinish(value: TaskEvent) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                // A successful task with a null obj throws here rather than passing null, so
                // onLoaded can take a non-null SpineObject.
                val actor = task.obj ?: throw IllegalStateException("Required value was null.")
                onLoaded(actor)
            }
        }

        override fun onEvent(value: Any?) {
            // The cast assumes every value the signal dispatches is a TaskEvent; any other value
            // throws ClassCastException.
            handleFinish(value as TaskEvent)
        }
    }

    /** Stands actor on the ground at village point i of the landscape's data. */
    fun placeAtPoint(actor: SpineActor, i: Int) {
        // The navigation node is 2D: its x becomes worldX and its y becomes worldZ (depth), while
        // worldY is left as it was.
        val p = life.navigation.node(i).position
        actor.worldX = p.x
        actor.worldZ = p.y
    }

    /**
     * The setup callbacks are static and take the factory explicitly, so the lambdas registered in
     * the create* methods only forward to them.
     */
    companion object {
        /** Village points (village.json) of the house door, the horse, the tractor, the cow and the milking stool. */
        const val HOME_POINT = 1
        const val HORSE_POINT = 36
        const val TRACTOR_POINT = 37
        const val COW_POINT = 38
        const val STOOL_POINT = 39

        /** The stick's ground shadow (hidden), added to container. */
        fun createShadow(container: Container): DisplayObject =
            Quad().also { it.name = "stick_shadow"; it.width = 30f; it.height = 4f; it.isVisible = false; container.addChild(it) }

        private fun setupOrangeActor(factory: GardenActorFactory, actor: SpineActor) {
            // The skin is set before the actor joins the stage.
            actor.spineObject.skeleton.setSkin("orange")
            factory.stage.addChild(actor)
        }

        /**
         * self is the SkelActor that registered the onReady callback, and actor is the SpineActor
         * the callback receives: the tint goes on actor's skeleton, and the script runs on self.
         */
        private fun setupCircleActor(factory: GardenActorFactory, self: SkelActor, actor: SpineActor) {
            val spineObject = actor.spineObject
            spineObject.setAttachmentColor("circle", factory.life.overlayColor)
            factory.stage.addChild(actor)
            self.runScript(CircleScript(self))
        }

        private fun setupShadowActor(
            actor: ShadowActor,
            factory: GardenActorFactory,
            thisRef: SpineActor,
        ) {
            // updateBounds is called after placement, so the bounds are computed at COW_POINT.
            actor.spineObject.setAttachmentColor("shadow", factory.life.overlayColor)
            factory.placeAtPoint(actor, COW_POINT)
            actor.updateBounds()
            factory.stage.addChild(thisRef)
        }

        /**
         * Attaches a "snd" event to each of the two moo animations, at the positions given, so
         * their sound fires during playback.
         */
        private fun addMooEvents(actor: SpineActor) {
            val data = actor.spineObject.stateData
            data.addEvent("idle/moo_1", 25, "snd")
            data.addEvent("idle/moo_2_big", 60, "snd")
        }

        private fun setupDogActor(factory: GardenActorFactory, actor: SpineActor) {
            val spineObject = actor.spineObject
            spineObject.stateData.addEvent("scene/digs/dino_scull", 790, "snd")
            // The sausage slot gets a light transform of 0.0, and the Shadow slot is tinted with
            // the scene overlay color through a color transform, not setAttachmentColor.
            spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorFactory.createLightTransform(0.0f))
            spineObject.setSlotColorTransform("Shadow", ColorFactory.createColorTransform(factory.life.overlayColor))
            actor.updateBounds()
            // The dog joins the stage hidden; nothing in this class makes it visible.
            actor.visible = false
            factory.stage.addChild(actor)
        }

        /**
         * Placeholder onLoad callback for the Grandma; it does nothing with the actor.
         */
        private fun noOpCallback(ignored: SpineActor) {
        }

        private fun setupRussianActor(factory: GardenActorFactory, actor: Grandma, thisRef: SpineActor) {
            val spineObject = thisRef.spineObject
            spineObject.skeleton.setSkin("russian")
            factory.placeAtPoint(thisRef, HOME_POINT)
            spineObject.setAttachmentColor("shadow", factory.life.overlayColor)
            factory.stage.addChild(thisRef)
            // Runs after the actor is on the stage and makes its trace line match the landscape's
            // current trace flag.
            factory.setTraceEnabled(actor, factory.hostContext.isTraceEnabled())
        }

        /**
         * Default onLoaded for createActor, so the callback parameter never has to be nullable.
         */
        private fun noOpActor(ignored: SpineActor) {
        }

        private fun setupHolidayActor(grandpa: GrandpaActor, factory: GardenActorFactory, thisRef: SpineActor) {
            val spineObject = grandpa.spineObject
            spineObject.skeleton.setSkin("holiday")
            // Three slots get a light transform of 0.0, and the glare attachment is tinted with
            // the overlay color.
            spineObject.setSlotColorTransform("hat", ColorFactory.createLightTransform(0.0f))
            spineObject.setSlotColorTransform("hat_1", ColorFactory.createLightTransform(0.0f))
            spineObject.setSlotColorTransform("wite", ColorFactory.createLightTransform(0.0f))
            spineObject.setAttachmentColor("fx_0003_glare_1", factory.life.overlayColor)
            thisRef.updateBounds()
            factory.stage.addChild(thisRef)
            // As with the Grandma, the trace state follows the landscape's flag once the actor is
            // on the stage.
            factory.setTraceEnabled(grandpa, factory.hostContext.isTraceEnabled())
        }

        /**
         * Registers every sound event on the grandpa's animations at load time; the factory
         * argument is needed only to reach the private helper methods of the class.
         * shake_apple_tree gets four events, at 16, 39, 62 and 82.
         */
        private fun addWoodcutterEvents(factory: GardenActorFactory, actor: SpineActor) {
            val data = actor.spineObject.stateData
            data.addEvent("woodcutter/choop_wood", 160, "snd")
            data.addEvent("woodcutter/choop_wood_fail", 99, "snd")
            data.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
            data.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
            data.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            data.addEvent("apple/shake_apple_tree", 16, "snd")
            data.addEvent("apple/shake_apple_tree", 39, "snd")
            data.addEvent("apple/shake_apple_tree", 62, "snd")
            data.addEvent("apple/shake_apple_tree", 82, "snd")
            data.addEvent("apple/shake_apple_tree_mega", 30, "snd")
            factory.addPattyCakeEvents(data)
            factory.addDigEvents(data)
            factory.addDigHoleEvents(data)
            factory.addThrowShovelEvents(data)
            factory.addHoleEvents(data)
            data.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        }

        private fun setupGreyHorseActor(horse: GreyHorseActor, factory: GardenActorFactory, thisRef: SpineActor) {
            val spineObject = horse.spineObject
            spineObject.skeleton.setSkin("grey")
            spineObject.setAttachmentColor("shadow_horse", factory.life.overlayColor)
            factory.placeAtPoint(thisRef, HORSE_POINT)
            thisRef.updateBounds()
            factory.stage.addChild(thisRef)
        }

        /**
         * Puts the skeleton at rest: playback on, all tracks cleared, empty animations with a mix
         * time of 0, setup pose. The actor then joins the stage hidden.
         */
        private fun resetAnimatedActor(
            actor: AnimatedActor,
            factory: GardenActorFactory,
            thisRef: SpineActor,
        ) {
            val spineObject = actor.spineObject
            spineObject.playing = true
            spineObject.state.clearTracks()
            spineObject.state.setEmptyAnimations(0.0f)
            spineObject.skeleton.setToSetupPose()
            thisRef.visible = false
            factory.stage.addChild(thisRef)
        }

        private fun setupTractorActor(factory: GardenActorFactory, thisRef: SpineActor) {
            val spineObject = thisRef.spineObject
            spineObject.setAttachmentColor("shadow_tractor", factory.life.overlayColor)
            factory.placeAtPoint(thisRef, TRACTOR_POINT)
            thisRef.updateBounds()
            factory.stage.addChild(thisRef)
        }

        /**
         * The grandpa is started before the debug check, so it starts in every build; only the bar
         * below is limited to debug builds.
         */
        private fun addMoodIndicator(factory: GardenActorFactory, actor: SpineActor) {
            factory.life.grandpa.start()
            // The mood bar is a debug-only overlay above the grandpa
            if (!AppConfig.isDebug || AppConfig.isTest) return

            val indicatorField = Quad()
            indicatorField.width = 100.0f
            indicatorField.height = 5.0f
            indicatorField.x = -50.0f
            // The bar is raised above the grandpa by 1.3 times its hit rect height; for example, a
            // height of 100 gives y = -130. Without a hit rect, y is 0.
            indicatorField.y = -(factory.life.grandpa.hitRect?.getHeight() ?: 0.0f) * 1.3f

            indicatorField.color = ColorUtils.rgbToColor(0.0f, 0.0f, 0.0f)
            actor.addChild(indicatorField)

            // The white inner quad is a child of the black bar with the same size at offset 0, so
            // at first it covers the bar completely. Its name lets it be found later.
            val poleField = Quad()
            poleField.name = "mood_indicator"
            poleField.width = indicatorField.width
            poleField.height = indicatorField.height
            poleField.x = 0.0f
            poleField.y = 0.0f
            poleField.color = 0xFFFFFF

            indicatorField.addChild(poleField)
            // Only the parent bar is hidden, and since the white quad is its child, both stay
            // hidden until the bar is shown.
            indicatorField.visible = false
        }

        /**
         * A null onLoaded runs nothing. Only the first actor argument is passed on; the second is
         * ignored.
         */
        private fun invokeOnLoaded(onLoaded: ((SpineActor) -> Unit)?, actor: SpineActor, other: SpineActor) {
            if (onLoaded != null) onLoaded(actor)
        }

        private fun addLoadedActor(
            factory: GardenActorFactory,
            onLoaded: ((SpineActor) -> Unit),
            actor: SpineActor,
            other: SpineActor,
        ) {
            // If the scene part was disposed before loading finished, the callback does not run
            // and the actor is not added to the stage.
            if (factory.life.disposed) return
            // The callback runs before addChild, so it sees the actor while it is not yet on the
            // stage.
            onLoaded(actor)
            factory.stage.addChild(actor)
        }

        /**
         * Unlike SpineLoadListener, this handler passes task.obj on as it is, so onLoaded may
         * receive null.
         */
        private fun onSnowmanLoaded(
            task: SpineLoadTask,
            onLoaded: ((SpineObject?) -> Unit),
            value: TaskEvent,
        ) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                onLoaded(task.obj)
            }
        }

        private fun onWoodLogLoaded(
            task: SpineLoadTask,
            onLoaded: ((SpineObject?) -> Unit),
            value: TaskEvent,
        ) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                onLoaded(task.obj)
            }
        }

        private fun onTreeLoaded(
            task: SpineLoadTask,
            onLoaded: ((SpineObject?) -> Unit),
            value: TaskEvent,
        ) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                // A successful load with a null obj throws here, before any events are added.
                val obj = task.obj ?: throw IllegalArgumentException("Required value was null.")
                val data = obj.stateData
                // Each shake_apple_tree_mega2 event comes one step before its
                // shake_apple_tree_mega counterpart: 69/70, 79/80, 89/90, 99/100, 111/112,
                // 116/117.
                data.addEvent("kick_apple_tree", 57, "snd")
                data.addEvent("shake_apple_tree", 63, "snd")
                data.addEvent("shake_apple_tree_mega", 70, "snd")
                data.addEvent("shake_apple_tree_mega", 80, "snd")
                data.addEvent("shake_apple_tree_mega", 90, "snd")
                data.addEvent("shake_apple_tree_mega", 100, "snd")
                data.addEvent("shake_apple_tree_mega", 112, "snd")
                data.addEvent("shake_apple_tree_mega", 117, "snd")
                data.addEvent("shake_apple_tree_mega2", 69, "snd")
                data.addEvent("shake_apple_tree_mega2", 79, "snd")
                data.addEvent("shake_apple_tree_mega2", 89, "snd")
                data.addEvent("shake_apple_tree_mega2", 99, "snd")
                data.addEvent("shake_apple_tree_mega2", 111, "snd")
                data.addEvent("shake_apple_tree_mega2", 116, "snd")
                onLoaded(task.obj)
            }
        }

        private fun onTreeAddLoaded(
            task: SpineLoadTask,
            onLoaded: ((SpineObject?) -> Unit),
            value: TaskEvent,
        ) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                onLoaded(task.obj)
            }
        }

        private fun onWellLoaded(
            task: SpineLoadTask,
            onLoaded: ((SpineObject?) -> Unit),
            value: TaskEvent,
        ) {
            if (task.isCancelled) return
            if (task.isSuccess) {
                onLoaded(task.obj)
            }
        }
    }

    /**
     * Two spade ticks on the same animation, 27 apart.
     */
    private fun addThrowShovelEvents(data: SpineAnimationData) {
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /**
     * actor.mask serves as the on/off flag. For example, with enabled = true and no mask, (false)
     * == true is false, so a trace is created. With enabled = false and no mask, false == false,
     * so the method returns and nothing changes.
     */
    private fun setTraceEnabled(actor: SpineActor, enabled: Boolean) {
        // An existing trace means tracing is already on
        if ((actor.mask != null) == enabled) return
        if (enabled) {
            val mask = TraceLine(life.villageLandscape, stage)
            mask.color = ColorUtils.rgbToColor(0.0f, 1.0f, 0.2f)
            mask.alpha = 1.0f
            mask.setThickness(2.0f)
            // For example, an actor named "x" gets a trace named "x_trace".
            mask.name = actor.name + "_trace"
            // The trace line is a sibling on the stage, not a child of the actor, so it has to be
            // removed from the stage when tracing is turned off.
            stage.addChild(mask)
            actor.mask = mask
            return
        }
        // The early return above ensures a mask exists when disabling, so this throw is not
        // reached through that path.
        val mask = actor.mask ?: throw IllegalStateException("Required value was null.")
        stage.removeChild(mask)
        actor.mask = null
    }

    private fun addHoleEvents(data: SpineAnimationData) {
        // Both hole_shovel events use the same sound name, which is built once here.
        val soundEvent = "snd_" + ("ru" + "/hoo")
        data.addEvent("diging/hole_shovel", 30, soundEvent)
        data.addEvent("diging/hole_shovel", 60, soundEvent)
    }

    private fun addDigHoleEvents(data: SpineAnimationData) {
        // Each of the nine offsets gets a spade tick at +20 and a ground drop at +50. For example,
        // offset 70 gives events at 90 and 120, which makes 18 events on dig_hole in all. This is
        // the same +20/+50 pattern addDigEvents uses on dig.
        val offsets = intArrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        var animIndex = 0
        while (animIndex < offsets.size) {
            val baseFrame = offsets[animIndex]
            data.addEvent("diging/dig_hole", baseFrame + 20, "snd_spade_tick")
            data.addEvent("diging/dig_hole", baseFrame + 50, "snd_ground_drop")
            animIndex += 1
        }
    }

    private fun addDigEvents(data: SpineAnimationData) {
        data.addEvent("diging/dig", 20, "snd_spade_tick")
        data.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * The default and confused routines alternate single and double claps at fixed points.
     * consolation2 has only one event, at 300, and it carries a name other than a clap.
     */
    private fun addPattyCakeEvents(data: SpineAnimationData) {
        data.addEvent("patty_cake/default", 5, "clap")
        data.addEvent("patty_cake/default", 22, "clap_double")
        data.addEvent("patty_cake/default", 40, "clap")
        data.addEvent("patty_cake/default", 56, "clap_double")
        data.addEvent("patty_cake/default", 72, "clap")
        data.addEvent("patty_cake/default", 92, "clap_double")
        data.addEvent("patty_cake/confused", 20, "clap_double")
        data.addEvent("patty_cake/confused", 34, "clap")
        data.addEvent("patty_cake/confused", 50, "clap_double")
        data.addEvent("patty_cake/confused", 61, "clap_double")
        data.addEvent("patty_cake/confused", 72, "clap")
        data.addEvent("patty_cake/confused", 95, "clap")
        data.addEvent("patty_cake/confused", 111, "clap")
        data.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    fun addStump(stumpObj: SpineObject) {
        // The season id is used directly as the skin name, so each season needs a matching skin in
        // the stump skeleton.
        val seasonId = hostContext.seasonController.getId()
        stumpObj.skeleton.setSkin(seasonId)
        // setToSetupPose follows setSkin so that the slots show the new skin's setup attachments.
        stumpObj.skeleton.setToSetupPose()
        stumpObj.state.setAnimation(0, "animation", true)
        // Stands at navigation node 35. The +2 on worldZ below offsets it slightly in depth from
        // the node while z-order updating is on.
        val worldVec = life.navigation.node(35).position
        val spineActor = SpineActor(factory, stumpObj)
        spineActor.idleAnimation = "animation"
        spineActor.name = "stump_spn"
        spineActor.setZOrderUpdateEnabled(true)
        spineActor.setScale(0.78124994f)
        spineActor.worldX = worldVec.x
        spineActor.worldY = 0.0f
        spineActor.worldZ = worldVec.y + 2.0f
        spineActor.updateBounds()
        stage.addChild(spineActor)
    }

    /**
     * Unlike the other add methods, this one returns the actor, so the caller can keep a handle on
     * the tree.
     */
    fun addTree(treeObj: SpineObject): SpineActor {
        val worldVec = life.navigation.node(8).position
        val spineActor = SpineActor(factory, treeObj)
        spineActor.name = "tree_spn"
        spineActor.idleAnimation = "idle"
        spineActor.setZOrderUpdateEnabled(true)
        spineActor.setScale(0.78124994f)
        spineActor.worldX = worldVec.x
        spineActor.worldZ = worldVec.y
        spineActor.updateBounds()
        stage.addChild(spineActor)
        val seasonId = hostContext.seasonController.getId()
        // The skeleton is configured after the actor is already on the stage.
        treeObj.defaultMix = 0.25f
        treeObj.playing = true
        treeObj.skeleton.setSkin(seasonId)
        treeObj.skeleton.setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.overlayColor)
        treeObj.state.setAnimation(0, "idle", true)
        // idle_storm loops on track 1 alongside idle on track 0. With an alpha of 0 it contributes
        // nothing until its alpha is raised.
        treeObj.state.setAnimation(1, "idle_storm", true).alpha = 0.0f
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return spineActor
    }

    fun addTreeOverlay(spineObject: SpineObject) {
        // Shares node 8 with the tree and sits 1 unit further in worldZ than the tree, which has
        // no offset.
        val worldVec = life.navigation.node(8).position
        val spineActor = SpineActor(factory, spineObject)
        spineActor.name = "tree_add_spn"
        spineActor.idleAnimation = "storm_leaf"
        spineActor.setZOrderUpdateEnabled(true)
        spineActor.setScale(0.78124994f)
        spineActor.worldX = worldVec.x
        spineActor.worldY = 0.0f
        spineActor.worldZ = worldVec.y + 1.0f
        spineActor.updateBounds()
        stage.addChild(spineActor)
        val seasonId = hostContext.seasonController.getId()
        // Shown only when the season id is "autumn" or "winter"; in any other season it is still
        // on the stage but hidden.
        spineActor.visible = listOf("autumn", "winter").contains(seasonId)
        spineObject.defaultMix = 0.0f
        spineObject.playing = true
        // Culling is turned off for this overlay only; no other object here changes useCulling.
        spineObject.useCulling = false
    }

    fun addWell(wellObj: SpineObject) {
        val seasonId = hostContext.seasonController.getId()
        wellObj.skeleton.setSkin(seasonId)
        wellObj.skeleton.setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f))
        // Stands at navigation node 33, with the same +2 depth offset as the stump.
        val worldVec = life.navigation.node(33).position
        val spineActor = SpineActor(factory, wellObj)
        spineActor.name = "well_spn"
        spineActor.idleAnimation = "animation"
        spineActor.setZOrderUpdateEnabled(true)
        spineActor.setScale(0.78124994f)
        spineActor.worldX = worldVec.x
        spineActor.worldY = 0.0f
        spineActor.worldZ = worldVec.y + 2.0f
        spineActor.updateBounds()
        stage.addChild(spineActor)
    }

    /**
     * The argument becomes the skeleton file name; for example, "abc" loads "abc.skel". Stage
     * setup and the script start happen in onReady.
     */
    fun createSkelActor(skel: String): SkelActor {
        return SkelActor(factory).apply {
            skinNames = arrayOf("$skel.skel")
            landscapeEvents.onReady { actor -> setupCircleActor(this@GardenActorFactory, this, actor) }
        }
    }

    /**
     * onLoad adds the moo sound events to the animation data, and onReady tints the shadow, places
     * the actor and adds it to the stage.
     */
    fun createShadowActor(): ShadowActor {
        return ShadowActor(factory).apply {
            visible = false
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> setupShadowActor(this, this@GardenActorFactory, actor) }
            landscapeEvents.onLoad { actor -> addMooEvents(actor) }
        }
    }

    fun createDogActor(): DogActor {
        return DogActor(factory).apply {
            // The dog and the cat start at the same world position (-54, 0, 326).
            worldX = -54.0f
            worldY = 0.0f
            worldZ = 326.0f
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> setupDogActor(this@GardenActorFactory, actor) }
        }
    }

    fun createRussianActor(): Grandma {
        return Grandma(factory).apply {
            visible = false
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onLoad { actor -> noOpCallback(actor) }
            landscapeEvents.onReady { actor -> setupRussianActor(this@GardenActorFactory, this, actor) }
        }
    }

    fun createGreyHorseActor(): GreyHorseActor {
        return GreyHorseActor(factory).apply {
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> setupGreyHorseActor(this, this@GardenActorFactory, actor) }
        }
    }

    fun createAnimatedActor(): AnimatedActor {
        return AnimatedActor(factory).apply {
            visible = false
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> resetAnimatedActor(this, this@GardenActorFactory, actor) }
        }
    }

    fun createTractorActor(): TractorActor {
        return TractorActor(factory).apply {
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> setupTractorActor(this@GardenActorFactory, actor) }
        }
    }

    fun createCatActor(): CatActor {
        return CatActor(factory).apply {
            worldX = -54.0f
            worldY = 0.0f
            worldZ = 326.0f
            ticker = this@GardenActorFactory.ticker
            landscapeEvents.onReady { actor -> setupOrangeActor(this@GardenActorFactory, actor) }
        }
    }

    /**
     * The only create method that sets neither a ticker nor a position; the sound events are added
     * on load, and the skin and stage setup happen on ready.
     */
    fun createGrandpaActor(): GrandpaActor {
        return GrandpaActor(factory).apply {
            landscapeEvents.onLoad { actor -> addWoodcutterEvents(this@GardenActorFactory, actor) }
            landscapeEvents.onReady { actor -> setupHolidayActor(this, this@GardenActorFactory, actor) }
        }
    }

    /**
     * Loads the grandpa if needed and then attaches the mood bar, which also starts the grandpa.
     */
    fun registerMoodIndicator() {
        life.grandpa.loadIfNeeded { actor -> addMoodIndicator(this, actor) }
    }

    /**
     * The task is only built and wired here; nothing in this method starts it, and the caller
     * receives it.
     */
    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.add(SpineLoadListener(task, onLoaded))
        return task
    }

    fun createActor(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = { noOpActor(it) },
    ): SpineActor {
        // The actor is hidden and returned straight away; it joins the stage only after loading,
        // in addLoadedActor.
        val actor = SpineActor(factory)
        actor.visible = false
        actor.name = skeletonName
        actor.assetName = fileName
        actor.atlasName = atlasName
        actor.skinNames = arrayOf("$skeletonName.skel")
        actor.idleAnimation = defAnimation
        actor.setScale(scale)
        // Inside this lambda, this is the factory, not the actor. The name, asset, atlas and skin
        // fields must all be set before loadIfNeeded, because they describe what gets loaded.
        actor.loadIfNeeded { sourceActor -> addLoadedActor(this, onLoaded, actor, sourceActor) }
        return actor
    }

    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("snowman.skel"))
        // The result may be null even on success, because onSnowmanLoaded does not check it;
        // setupSnowmanDisplay accepts a null and returns without doing anything.
        task.setOnFinishCallbackFun { value -> onSnowmanLoaded(task, onLoaded, value) }
        return task
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun { value -> onWoodLogLoaded(task, onLoaded, value) }
        return task
    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("tree.skel"))
        // onTreeLoaded adds the tree's shake and kick sound events before the callback runs, so
        // the caller receives an object that already has them.
        task.setOnFinishCallbackFun { value -> onTreeLoaded(task, onLoaded, value) }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun { value -> onTreeAddLoaded(task, onLoaded, value) }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(hostContext.renderer, hostContext.getAssetManager(), archivePath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun { value -> onWellLoaded(task, onLoaded, value) }
        return task
    }

    /**
     * Tints only the "shadow" attachment, using the same overlay color as the setup callbacks.
     */
    fun applyShadowColor(actor: SpineActor) {
        actor.spineObject.setAttachmentColor("shadow", life.overlayColor)
    }

    /**
     * A cart has two shadow attachments, and both get the overlay color.
     */
    fun applyCartShadow(actor: SpineActor) {
        val spineObject = actor.spineObject
        spineObject.setAttachmentColor("shadow_cart", life.overlayColor)
        spineObject.setAttachmentColor("shadow_cart2", life.overlayColor)
    }

    /**
     * If a stick already exists, the callback runs at once when it is loaded; otherwise it is
     * queued on the stick's onLoad. Either way, the same instance is returned.
     */
    fun getOrCreateStick(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = life.snowmanDisplay
        if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.landscapeEvents.onLoad { actor -> invokeOnLoaded(onLoaded, existing, actor) }
            }
            return existing
        }
        // This is the first request, and the new actor is stored before its load completes so that
        // a repeat call finds it. A callback passed on this first call runs once it has loaded.
        return createActor("grandpa", "stick", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }.also { life.snowmanDisplay = it }
    }

    /**
     * A null object returns before anything is created.
     */
    fun setupSnowmanDisplay(snowman: SpineObject?) {
        if (snowman == null) return
        // The snowman is offset from the tree's node 8 by (90, -80), with +1 more added to Z
        // below. For example, a node at (100, 200) gives worldX 190 and worldZ 121.
        val worldVec = life
            .navigation
            .node(8)
            .position
            .plus(Vector2(90.0f, -80.0f))
        val spineActor = SpineActor(factory, snowman)
        spineActor.name = "snowman_spn"
        spineActor.idleAnimation = "idle"
        spineActor.setZOrderUpdateEnabled(true)
        spineActor.setScale(0.78124994f)
        spineActor.shown = true
        spineActor.worldX = worldVec.x
        spineActor.worldY = 0.0f
        spineActor.worldZ = worldVec.y + 1.0f
        spineActor.updateBounds()
        stage.addChild(spineActor)
        val seasonId = hostContext.seasonController.getId()
        // Visible only when the season id is "winter"; in other seasons it is still added but
        // hidden.
        spineActor.visible = seasonId == "winter"
        snowman.defaultMix = 0.0f
        snowman.playing = true
        // prepare is called before configure, on the same snowman object.
        val spineHelper = SpineHelper.Companion
        spineHelper.prepare(snowman)
        spineHelper.configure(snowman)
    }
}
