/*
 * Runs a patty-cake game between grandpa and grandma. Each actor's turn handler queues clap
 * animations into that actor's action context, separated by barrier commands. A step counter
 * shared by both handlers decides when the game switches to the confused and consolation ending.
 * GrandpaPattyCake.GrandpaState starts the game by building a PattyCakeBehaviour and starting it
 * as a routine once both actors are in the activity and grandma is no longer pending. A variant
 * flag, picked once per behaviour, selects the animation names, grandma's laughter and grandpa's
 * intro. Either state walks its actor to a house target once its own or its partner's patty_cake
 * activity ends.
 */
package village

import app.actor.action.BarrierCommand
import app.actor.action.Command
import app.actor.action.EndCommand
import app.scene.base.ActionContext
import app.scene.base.ActorTarget
import app.scene.base.GoHouseTarget
import app.scene.base.Target
import app.scene.grandpadog.ActionScene
import app.scene.grandpadog.GrandpaActor
import app.spine.AnimationOptions
import app.spine.SpineActor
import grandma.Grandma
import grandma.GrandmaScript
import kotlin.math.floor
import movement.MoveToTarget
import random.RandomSource
import util.RandomUtils

class PattyCakeBehaviour(aActor: SpineActor, bActor: SpineActor) : PattyCakeBase(aActor, bActor) {
    /**
     * Shared by both turn handlers, and only default turns add one. With stride 1 the ending
     * starts once step reaches 2, which is after two default turns.
     */
    private var step = 0
    /**
     * Cleared only in onGrandmaTurn, so a grandpa turn that runs before it still takes the start
     * branch.
     */
    private var first = true
    private val stride = 1
    /**
     * Picked once per game, so both turns and both states see the same variant; it is true when
     * the random draw is below 0.7.
     */
    private val altVariant = RandomSource.instance.nextDouble() < 0.7

    fun isAltVariant(): Boolean = altVariant

    fun getGrandma(): Grandma = grandmaScene().actor as Grandma

    fun getGrandpa(): GrandpaActor = grandpaScene().actor as GrandpaActor

    override fun onBegin() {
        getGrandpa().setPseudoZ(Float.NaN)
        if (!getGrandma().isVisible()) {
            getGrandpa().showGrandma()
        }
    }

    override fun onGrandpaTurn(s: ActionContext) {
        // The context must be a GrandpaState; the require only checks for ActionScene, so any
        // other ActionScene fails at the cast.
        require(s is ActionScene)
        (s as GrandpaPattyCake.GrandpaState).setPlayIntro(!altVariant)
        val grandpa = s.actor as GrandpaActor

        if (first) {
            // Places grandpa one unit behind grandma's world Z for the opening; this turn adds
            // nothing to step.
            s.actor.setPseudoZ(grandmaScene().actor.getWorldZ() - 1.0f)
            s.playAnimation("patty_cake/start")
            grandpa.addGrandmaLabel()
            return
        } else if (step >= stride * 2) {
            s.addCommand(BarrierCommand())
            playAnim(s, getConfusedAnim())
            // Runs after the confused clap and puts grandpa one unit in front of grandma for the
            // consolation.
            s.addCallback {
                grandpa.showGrandma()
                s.actor.setPseudoZ(grandmaScene().actor.getWorldZ() + 1.0f)
            }
            s.addCommand(BarrierCommand())
            // Only the non-alt variant uses GrandpaWinAnimation, whose event moves grandpa back
            // behind grandma partway through.
            if (!altVariant) {
                s.addCommand(GrandpaWinAnimation(getConsolationAnim()))
            } else {
                s.playAnimation(getConsolationAnim())
            }
            s.addCallback {
                s.actor.setPseudoZ(Float.NaN)
            }
            // Finishes the scene and the current command together, after the pseudo-Z reset queued
            // above.
            s.addCallback {
                s.finish()
                s.commandQueue.finishCurrent()
            }
            return
        } else {
            s.addCommand(BarrierCommand())
            playAnim(s, "patty_cake/default")
        }
        step++
    }

    override fun onGrandmaTurn(s: ActionContext) {
        require(s is GrandmaScript)
        (s as GrandmaPattyCake.GrandmaState).setLaughter(altVariant)
        if (first) {
            s.playAnimation("patty_cake/start")
            first = false
            return
        }
        if (step >= stride * 2) {
            s.addCommand(BarrierCommand())
            playAnim(s, getConfusedAnim())
            // The alt variant plays a laughter animation between the confused clap and the
            // consolation.
            if (altVariant) {
                s.playAnimation("patty_cake/laughter")
            }
            s.addCommand(BarrierCommand())
            s.playAnimation(getConsolationAnim())
            s.addCallback {
                s.finish()
                s.commandQueue.finishCurrent()
            }
            return
        } else {
            s.addCommand(BarrierCommand())
            playAnim(s, "patty_cake/default")
        }
        step++
    }

    // Clapping speeds up with every two completed rounds.
    private fun animationSpeed(): Float {
        // Evaluated when a clap command executes, not when it is queued. Example: step 0 or 1
        // gives (0 / 1 + 1) * 1.5 = 1.5, and step 2 or 3 gives (1 / 1 + 1) * 1.5 = 3.0.
        return (floor(step / 2.0f) / stride + 1) * 1.5f
    }

    private fun getConfusedAnim(): String = if (altVariant) "patty_cake/confused" else "patty_cake/confused2"

    private fun getConsolationAnim(): String = if (altVariant) "patty_cake/consolation" else "patty_cake/consolation2"

    private fun playAnim(context: ActionContext, animName: String) {
        context.addCommand(ClapAnimation(animName))
    }

    /**
     * Plays one clap animation on track 0 at the current speed and turns clap events into numbered
     * sound names. Update waits on track 0 through simpleStateUpdateWaitTrack.
     */
    private inner class ClapAnimation(private val animName: String) : Command() {
        override fun describe(): String = "clap"

        override fun update(delta: Float) {
            simpleStateUpdateWaitTrack(0, delta)
        }

        override fun execute() {
            val options = AnimationOptions(animName, false, timeScale = animationSpeed())
            val track = s.getAnimator().playAnimation(0, options)
                ?: return
            track.setListener { _, trackIndex, _, eventName ->
                if (trackIndex == 5) {
                    val index = RandomSource.instance.nextInt(1, 10)
                    // Example: event "clap" with index 4 loads "clap4", and "clap_double" with
                    // index 4 loads "clapd4"; any other event name loads nothing.
                    val packedEventName = when {
                        eventName == "clap" -> "clap$index"
                        eventName == "clap_double" -> "clapd$index"
                        else -> null
                    }
                    if (packedEventName != null) {
                        s.soundPlayer.loadVillageSound(packedEventName)
                    }
                }
            }
        }
    }

    /**
     * Plays the consolation animation with no speed override. The after_candy_pass event on track
     * 5 puts the actor one unit behind grandma again.
     */
    private inner class GrandpaWinAnimation(private val animName: String) : Command() {
        override fun describe(): String = "grandpaWin"

        override fun update(delta: Float) {
            simpleStateUpdateWaitTrack(0, delta)
        }

        override fun execute() {
            val options = AnimationOptions(animName, false)
            val track = s.getAnimator().playAnimation(0, options)
                ?: return
            track.setListener { _, trackIndex, _, eventName ->
                if (trackIndex == 5 && eventName == "after_candy_pass") {
                    s.actor.setPseudoZ(grandmaScene().actor.getWorldZ() - 1.0f)
                }
            }
        }
    }

    /**
     * Places grandma at node 0 with x offset 83 and z offset 50 on side 1; GrandpaPattyCake uses
     * the same node and z offset on side 2.
     */
    class GrandmaPattyCake : ActorTarget() {
        init {
            nodeId = 0
            xOffset = 83.0f
            zOffset = 50.0f
            side = 1
            isFixedPosition = true
        }

        /**
         * The cast fails for any actor that is not a Grandma.
         */
        override fun createTask(spineActor: SpineActor): GrandmaState =
            GrandmaState(spineActor as Grandma)

        class GrandmaState(grandma: Grandma) : GrandmaScript("go", grandma) {
            private var laughter = false

            fun getGrandpa(): GrandpaActor = landscape.grandpa

            fun setLaughter(enabled: Boolean) {
                laughter = enabled
            }

            override fun onStart() {
                actor.enterActivity()
            }

            // Refuses patty_cake, dance and idle animations and leaves every other name to
            // GrandmaScript.
            override fun canPlayAnim(baseAnim: String): Boolean {
                if (!baseAnim.startsWith("patty_cake") &&
                    !baseAnim.startsWith("dance") &&
                    !baseAnim.startsWith("idle")
                ) {
                    return super.canPlayAnim(baseAnim)
                }
                return false
            }

            override fun onUpdate() {
                // Exit path, taken when either actor has left the activity: an optional happy
                // dance, a walk to the house, then the end of the script.
                if (!actor.isActivityActive("patty_cake") || !getGrandpa().isActivityActive("patty_cake")) {
                    if (laughter) {
                        playAnimation("dance/happy/start")
                        playAnimation("dance/happy/default")
                        playAnimation("dance/happy/end")
                    }
                    val grandma = actor
                    val goHouseTarget: Target = GoHouseTarget()
                    goHouseTarget.isFixedPosition = true
                    runCommand(MoveToTarget(grandma, goHouseTarget))
                    addCommand(EndCommand())
                    return
                }
                // Grandma idles while grandpa is still joining.
                if (getGrandpa().pendingActivity == "patty_cake") {
                    playAnimation("idle/0")
                }
            }
        }
    }

    class GrandpaPattyCake : ActorTarget() {
        init {
            nodeId = 0
            zOffset = 50.0f
            side = 2
            isFixedPosition = true
        }

        override fun createTask(spineActor: SpineActor): GrandpaState =
            GrandpaState(spineActor as GrandpaActor)

        class GrandpaState(grandpa: GrandpaActor) : ActionScene("go", grandpa) {
            private var playIntro = false

            fun getGrandma(): Grandma = landscape.grandma()

            fun setPlayIntro(enabled: Boolean) {
                playIntro = enabled
            }

            override fun onStart() {
                actor.enterActivity()
            }

            // Only patty_cake animations are refused here.
            override fun canPlayAnim(baseAnim: String): Boolean {
                if (baseAnim.startsWith("patty_cake")) {
                    return false
                }
                return super.canPlayAnim(baseAnim)
            }

            override fun onUpdate() {
                // Exit path, taken when either actor has left the activity: an optional random
                // intro animation, a walk to the house, then the end of the scene.
                if (!actor.isActivityActive("patty_cake") || !getGrandma().isActivityActive("patty_cake")) {
                    if (playIntro) {
                        playAnimation(RandomUtils.pick(GrandpaActor.introAnimations()))
                    }
                    val grandpa = getGrandpa()
                    val goHouseTarget: Target = GoHouseTarget()
                    goHouseTarget.isFixedPosition = true
                    runCommand(MoveToTarget(grandpa, goHouseTarget))
                    addCommand(EndCommand())
                    return
                }
                // While grandma is still pending, grandpa scratches his head and does not start
                // the game.
                if (getGrandma().pendingActivity == "patty_cake") {
                    playAnimation("mini_scene/scratch_head")
                    return
                }
                // Runs as a queued callback. playIntro is re-derived from the new behaviour's
                // variant, which matches what onGrandpaTurn sets later.
                addCallback {
                    val behaviour = PattyCakeBehaviour(getGrandpa(), getGrandma())
                    playIntro = !behaviour.isAltVariant()
                    startRoutine(behaviour)
                }
            }
        }
    }

    companion object
}
