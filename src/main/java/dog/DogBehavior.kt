/*
 * Shared base for dog behaviors on top of AnimalBehavior. It sets blend times, playback speeds and
 * the animations to skip, and it offers gates only on the BENCH level, where chooseAction prefers
 * music over village events. On each tick it eases the dog's height toward groundZ while
 * settleTime is above zero. The inner Command classes act on the same actor, animator and motion:
 * execute starts each step, and update polls animation tracks until the command calls finish.
 */
package dog

import animal.AnimalBehavior
import animal.TargetScriptAnimal
import app.actor.action.Command
import app.scene.base.ActorTarget
import app.scene.base.VillageEvent
import app.scene.grandpadog.GrandpaDogPlayScene
import app.spine.AnimationOptions
import app.spine.SpineActor
import time.TimeUtil
import math.ColorTransform
import math.Vector2
import landscape.LandscapeInfoHelper
import math.AngleUtils
import task.EventTaskNames
import app.task.TaskQueue
import hash.NameHashes
import util.RandomUtils
import kotlin.random.Random

abstract class DogBehavior(actor: SpineActor) : AnimalBehavior("dog", actor) {
    private var settleTime = 0.0f
    private var groundZ = 0.0f
    /**
     * The cast throws ClassCastException unless the actor is a DogActor, so every subclass must
     * pass one in.
     */
    protected val dogActor = actor as DogActor

    val dog: DogActor
        get() = this.dogActor
    private var velocity = Vector2(0.0f)
    /**
     * spine and display are both the same actor as spineAnimator's owner. Code reads tracks
     * through spine and sets visibility and height through display.
     */
    private val spineAnimator get() = animator
    private val spine get() = actor
    private val display get() = actor

    init {
        // This runs before any subclass init block, so a subclass can still change drag.
        this.motion.drag = 2.0f
    }

    /**
     * The safe cast yields null whenever the grandpa's current script is not a
     * GrandpaDogPlayScene.
     */
    private fun findScript(): GrandpaDogPlayScene? {
        return this.landscape.grandpa.getScript() as? GrandpaDogPlayScene
    }

    private fun chooseAction(): TargetScriptAnimal? {
        // A music_play task wins outright. Otherwise events are tried in declaration order and the
        // loop stops at the first that yields an action, so the list never holds more than one
        // entry.
        val list = ArrayList<VillageEventAction>()
        if (this.taskQueue.has("music_play")) {
            return MusicBenchInteraction(this)
        }
        for (next in VillageEvent.entries) {
            if (this.taskQueue.has(EventTaskNames.nameOf(next))) {
                // The threshold is 10000 to 99000 (nextInt excludes 100) and is drawn again for
                // each event. If the gap is 30000, a draw of 20 takes the event, while a draw of
                // 45 skips to the next event.
                if (TimeUtil.now() - this.dogActor.nextBarkTime > (Random.nextInt(10, 100) * 1000).toLong()) {
                    list.add(VillageEventAction(next, this))
                }
            }
            if (list.isNotEmpty()) {
                break
            }
        }
        if (list.isEmpty()) {
            return null
        }
        return RandomUtils.pick(list.toTypedArray()) as TargetScriptAnimal
    }

    override fun createGate(): ActorTarget? {
        // Off the BENCH level no gate is ever offered.
        return if (this.currentLevelId == LandscapeInfoHelper.LevelId.BENCH) {
            chooseAction()
        } else null
    }

    override fun isGateAllowed(
        landscape: LandscapeInfoHelper.LevelId,
        level: LandscapeInfoHelper.LevelId
    ): Boolean {
        // This is false for every pair of levels.
        return false
    }

    override fun getSkipAnimations(): Set<String> {
        // The dog's names are added to the parent's set, not put in its place.
        return super.getSkipAnimations() + setOf(
            "idle/sniffing", "sit/old/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "sit/start",
            "lie/sit_to_default",
            "idle/digs_active",
            "idle/digs",
            "sit/old/howls",
            "idle/be_friends",
            "sit/end",
            "scene/eat/sausage"
        )
    }

    override fun getSpeedScale(track: Int, name: String): Float {
        // Both jump animations ignore the parent's speed scaling and always play at normal speed.
        if (name == "jump/default") {
            return 1.0f
        }
        if (name == "jump/default_head_stick") {
            return 1.0f
        }
        return super.getSpeedScale(track, name)
    }

    /** The side the dog faces on its level (1 left, 2 right). */
    protected fun setLevelState(side: Int) {
        this.direction = side
    }

    protected fun setVelocity(velocity: Vector2) {
        this.velocity = velocity
    }

    override fun getTransitionDuration(currentName: String, nextName: String): Float {
        // Rules are checked top to bottom and the first match wins. So jump/default_head_stick to
        // idle/tracks/head_stick gets 0.2 here, although the later rule for that next name would
        // give 0.0.
        if (currentName.startsWith("entrance_script/")) {
            return 0.0f
        }
        if (currentName == "walk/stay" && nextName.startsWith("walk/turn")) {
            return 0.3f
        }
        if (currentName == "walk/default" && nextName.startsWith("walk/turn")) {
            return 0.05f
        }
        if (currentName == "run/default" && nextName == "run/turn") {
            return 0.1f
        }
        if (currentName.startsWith("idle/") && nextName == "walk/old/turn_walk_run_walk") {
            return 0.0f
        }
        if (currentName == "run/start" && nextName == "run/default") {
            return 0.2f
        }
        if (currentName == "run/default" && nextName == "run/end") {
            return 0.25f
        }
        if (currentName == "run/end" && nextName == "walk/stay") {
            return 0.25f
        }
        if (currentName == "run/default" && nextName == "walk/default") {
            return 0.25f
        }
        if (currentName == "walk/default" && nextName.startsWith("walk/stay")) {
            return 0.3f
        }
        if (currentName == "walk/stay" && nextName.startsWith("walk/default")) {
            return 0.6f
        }
        if (currentName == "idle/tracks/head_stick_up" && nextName == "walk/default") {
            return 0.1f
        }
        if (currentName == "jump/default_head_stick" && nextName == "idle/tracks/head_stick") {
            return 0.2f
        }
        if (nextName == "jump/default_head_stick") {
            return 0.3f
        }
        if (nextName == "scene/eat/sausage") {
            return 0.0f
        }
        // This must stay above the generic idle/ rule below, or idle/seat to jump/default would
        // get 0.3 instead of 0.5.
        if (currentName == "idle/seat" && nextName == "jump/default") {
            return 0.5f
        }
        if (currentName.startsWith("idle/") && nextName == "jump/default") {
            return 0.3f
        }
        if (currentName.startsWith("idle/") && nextName == "run/start") {
            return 0.3f
        }
        if (currentName.startsWith("idle/") && nextName == "walk/default") {
            return 0.7f
        }
        if (currentName == "jump/default" && nextName == "run/end") {
            return 0.2f
        }
        if (nextName.startsWith("walk/tracks/")) {
            return 0.35f
        }
        // This is checked before the idle/tracks/head_ rule, so head_stick poses cut in at once
        // while other head_ tracks blend over 0.5.
        if (nextName.startsWith("idle/tracks/head_stick")) {
            return 0.0f
        }
        if (nextName.startsWith("idle/tail_") || nextName.startsWith("idle/tracks/head_")) {
            return 0.5f
        }
        return super.getTransitionDuration(currentName, nextName)
    }

    override fun onTick(deltaMillis: Long) {
        super.onTick(deltaMillis)
        // A long frame is clamped to 0.1 s, so 250 ms still counts as 0.1 and the easing cannot
        // overshoot in one step.
        val dt = kotlin.math.min(deltaMillis * 1.0E-3f, 0.1f)
        // While settling, ease the height exponentially towards groundZ
        if (this.settleTime > 0.0f) {
            this.settleTime -= dt
            // The gap shrinks by exp(-3 dt) each tick. With dt 0.1 it keeps about 74% (exp(-0.3) ≈
            // 0.741), and over one second about 5% is left.
            this.display.worldZ = this.groundZ + (this.display.worldZ - this.groundZ) * kotlin.math.exp(
                (-dt * 3.0f).toDouble()
            ).toFloat()
        }
    }

    /**
     * This shadows the library PlayAnimation inside DogBehavior. It makes the actor visible first
     * and resets the animator before either petting animation.
     */
    open inner class PlayAnimation(private val animationName: String, loop: Boolean = false) : app.actor.action.PlayAnimation(animationName, loop) {
        override fun execute() {
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                spineAnimator.reset()
            }
            this@DogBehavior.display.isVisible = true
            super.execute()
        }
    }

    inner class AllowHead(private val allow: Boolean) : Command() {
        private val tag = "allowHead($allow)"

        override fun describe(): String {
            return tag
        }

        override fun execute() {
            // enabled is set and the command finishes at once, so it takes no update ticks.
            this@DogBehavior.dog.enabled = allow
            finish()
        }
    }

    inner class Howl(private val howlCount: Int) : Command() {
        private val tag = "howl"

        override fun describe(): String {
            return tag
        }

        override fun update(dt: Float) {
            this.simpleStateUpdateWaitTrack(0, dt)
        }

        override fun execute() {
            display.isVisible = true
            // All three components of the motion velocity are zeroed before howling.
            val offset = this@DogBehavior.motion.velocity
            offset.data[0] = 0.0f
            offset.data[1] = 0.0f
            offset.data[2] = 0.0f
            var count = howlCount
            // A howlCount of 0 still howls once.
            if (count == 0) {
                count = 1
            }
            // Each pass loads the sound, plays the howl on track 0 and queues one BarkTask. A
            // howlCount of 3 therefore queues three bark tasks.
            for (i in 0 until count) {
                soundPlayer.loadVillageSound(
                    "village_dog_howl"
                )
                spineAnimator.play(0, "sit/old/howls", false, true)
                this@DogBehavior.taskQueue.add(
                    TaskQueue.BarkTask("dog_bark", this@DogBehavior)
                )
            }
        }
    }

    inner class Pet : Command() {
        private val tag = "pet"
        override fun describe(): String {
            return tag
        }

        override fun update(dt: Float) {
            // This throws IllegalArgumentException when the current script is not a
            // GrandpaDogPlayScene.
            val script = requireNotNull(findScript())
            val offset = Vector2(script.actor.worldX, script.actor.worldZ)
            // Target sits 65 units left and 1 unit up from the scene actor, taken afresh on every
            // update.
            offset.data[0] = offset.data[0] + -65.0f
            offset.data[1] = offset.data[1] + 1.0f
            // This eases toward the target at rate 2. With the scene actor at x 100 the target is
            // 35, and a dog at 0 with dt 0.1 moves to 35 - 35·exp(-0.2) ≈ 6.3.
            this@DogBehavior.actor.worldX = offset.data[0] + (this@DogBehavior.actor.worldX - offset.data[0]) * kotlin.math.exp(
                (-dt * 2.0f).toDouble()
            ).toFloat()
            this@DogBehavior.actor.worldZ = offset.data[1] + (this@DogBehavior.actor.worldZ - offset.data[1]) * kotlin.math.exp(
                (-dt * 2.0f).toDouble()
            ).toFloat()
            this.simpleStateUpdateWaitTrack(0, dt)
        }

        override fun execute() {
            // walk/end and then sit/start are both sent to track 0. update waits on that track
            // before the command ends.
            this@DogBehavior.spineAnimator.playAnimation(
                0,
                AnimationOptions(
                    "walk/end", false
                )
            )
            this@DogBehavior.spineAnimator.playAnimation(
                0,
                AnimationOptions(
                    "sit/start", false, true
                )
            )
        }
    }

    inner class Turn2Run(private val side: Int) : Command() {
        private val tag = "turn2run"
        override fun describe(): String {
            return tag
        }

        override fun update(dt: Float) {
            // The turn counts as done once track 0 is empty or complete. Only then does direction
            // flip.
            val trackEntry = this@DogBehavior.spine.tracks.get(0)
            if (trackEntry == null || trackEntry.isComplete) {
                this@DogBehavior.direction = AngleUtils.opposite(this@DogBehavior.direction)
                // Only the first component of the ColorTransform is used. With runSpeed 400 and a
                // new sign of -1, -100 is added to x velocity.
                this@DogBehavior.motion.velocity.data[0] += (
                    ColorTransform(
                        this@DogBehavior.actor.runSpeed * 0.25f * AngleUtils.sign(this@DogBehavior.direction),
                        0.0f,
                        0.0f
                    ).data[0]
                )
                finish()
            }
        }

        override fun execute() {
            // (sign + 1) / 2 maps sign -1 to 0 and sign 1 to 1. When side already matches, no turn
            // is played.
            if (side == (AngleUtils.sign(this@DogBehavior.direction) + 1) / 2) {
                finish()
            } else {
                this@DogBehavior.setRunMode()
                this@DogBehavior.spineAnimator.playAnimation(
                    0,
                    AnimationOptions(
                        "run/turn", false
                    )
                )
            }
        }
    }

    inner class WaitHead : Command() {
        private val tag = "waitHead"
        override fun describe(): String {
            return tag
        }

        override fun update(dt: Float) {
            // When track 2 ends, the callback stops it with no fade.
            simpleStateUpdateWaitTrack(
                2,
                dt
            ) { this@DogBehavior.spineAnimator.stop(2, 0.0f) }
        }

        override fun execute() {
            val trackEntry = this@DogBehavior.spine.tracks.get(2)
            // If track 2 is already empty or complete, it is faded over 0.3 s and the command ends
            // without waiting.
            if (trackEntry == null || trackEntry.isComplete) {
                this@DogBehavior.spineAnimator.stop(2, 0.3f)
                finish()
                return
            }
            val trackEntry2 = this@DogBehavior.spine.tracks.get(2)
            if (trackEntry2 != null) {
                // A running track 2 is played three times faster so the wait is shorter.
                trackEntry2.timeScale = 3.0f
            }
        }
    }

    inner class WaitTail : Command() {
        private var timer = 0
        private val tag = "waitTail"
        override fun describe(): String {
            return tag
        }

        override fun update(dt: Float) {
            moveAndWait(dt) {
                // Each update subtracts at most 50 ms. At dt 0.016 it takes 16 each, so 300 needs
                // 19 updates, and at least 6 in any case.
                this.timer -= kotlin.math.min(
                    50,
                    (dt * 1000.0f).toInt()
                )
                this.timer <= 0
            }
        }

        override fun execute() {
            this.timer = 300
            // Track 1 fades out over 0.3 s, the same span the timer counts down.
            this@DogBehavior.spineAnimator.stop(1, this.timer * 0.001f)
        }
    }

    companion object {
        /**
         * Both arrays are built once per class load. The getters return the same instances to
         * every caller, so a change to one is seen by all dogs.
         */
        private val sitIdleAnims = NameHashes.names("sit/idle_", 5, 1)
        private val lieIdleAnims = NameHashes.names("lie/on_paws/idle_", 4, 1)
        fun getLieIdleAnims(): Array<String> {
            return lieIdleAnims
        }

        fun getSitIdleAnims(): Array<String> {
            return sitIdleAnims
        }
    }
}
