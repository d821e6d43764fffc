package dog

import activity.ActivityIds
import animal.ActorPose
import app.actor.action.CallbackCommand
import app.actor.action.Command
import app.actor.action.EndCommand
import app.actor.action.GoAction
import app.actor.action.PlayAnimation
import app.scene.base.HumanTarget
import app.scene.base.VillageEvent
import app.spine.SpineActor
import math.AngleUtils
import math.Vector2
import time.TimeUtil
import util.RandomUtils

/** Changes the dog's pose (stand, sit, lie) with the clips between them, then records it. */
class DogPoseHelper(private val pose: ActorPose) : Command() {
    override fun describe() = "dogPose($pose)"

    override fun execute() {
        val dog = s.actor as DogActor
        val from = dog.pose
        // Same pose: nothing is queued.
        if (from == pose) return finish()
        val clips = ArrayList<Command>()
        if (from == ActorPose.STAND) clips.add(PlayAnimation("sit/start"))
        // Poses compare in order STAND < SIT < LIE. Example: STAND to LIE queues sit/start, then
        // lie/sit_to_lie. LIE to STAND queues lie/lie_to_sit, then lie/sit_to_default.
        if (from <= ActorPose.SIT && pose >= ActorPose.LIE) clips.add(PlayAnimation("lie/sit_to_lie"))
        if (from >= ActorPose.LIE && pose <= ActorPose.SIT) clips.add(PlayAnimation("lie/lie_to_sit"))
        if (from >= ActorPose.SIT && pose == ActorPose.STAND) clips.add(PlayAnimation(if (from >= ActorPose.LIE) "lie/sit_to_default" else "sit/end"))
        // The pose is recorded only after the clips play, so a read midway still gives the old
        // pose.
        clips.add(CallbackCommand {
            dog.pose = pose
            dog.lying = pose >= ActorPose.LIE
        })
        // Put at the front of the queue, so the change runs before commands queued earlier.
        s.commandQueue.add(0, clips)
        finish()
    }
}

/** Marks the dog seated; animate also plays "sit/start". */
class SitCommand(private val animate: Boolean) : Command() {
    override fun describe() = "sit($animate)"

    override fun execute() {
        // Unlike DogPoseHelper, the pose is set at once, before the queued clip plays.
        if (animate) s.commandQueue.add(0, listOf(PlayAnimation("sit/start")))
        (s.actor as DogActor).pose = ActorPose.SIT
        finish()
    }
}

/** After walking in: stops, sniffs and ends. */
class DogArriveScript(dog: DogActor) : DogBehavior(dog) {
    override fun fillTasks() {
        playAnimation("walk/end")
        playAnimation("idle/sniffing")
        addCommand(EndCommand())
    }
}

/** Lies by the seated human while the human's bench activity lasts, now and then petted. */
class HumanSitScript(private val human: HumanTarget, actor: SpineActor) : DogBehavior(actor) {
    override fun fillTasks() = setPose(ActorPose.LIE)

    override fun onIdle() {
        // Once the human's activity has left the task queue, the dog stands up and the script
        // ends.
        if (!taskQueue.has(ActivityIds.ofHuman(human))) {
            setPose(ActorPose.STAND)
            addCommand(EndCommand())
            return
        }
        addCommand(PlayAnimation(if (human == HumanTarget.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        // Waits a random 2000 to 6000 between pettings.
        addDelay(RandomUtils.randomFloat(2000f, 6000f).toLong())
    }

    override fun onStop() {
        super.onStop()
        // Leaving the human sets the next bark time to now.
        dog.nextBarkTime = TimeUtil.now()
    }
}

/** The dog's answer to a village event: the bench spot by the human the event is about. */
class VillageEventAction(event: VillageEvent, b: DogBehavior) :
    HumanBenchInteraction(if (event == VillageEvent.GRANDPA_BENCH) HumanTarget.GRANDPA else HumanTarget.GRANDMA, b)

/** Sits and plays a sit idle. */
class PlaySit(dog: DogActor) : DogBehavior(dog) {
    override fun fillTasks() {
        setPose(ActorPose.SIT)
        playAnimation(RandomUtils.pick(getSitIdleAnims()))
        finish()
    }
}

/** Lies down and plays a lying idle. */
class PlayLie(dog: DogActor) : DogBehavior(dog) {
    override fun fillTasks() {
        setPose(ActorPose.LIE)
        playAnimation(RandomUtils.pick(getLieIdleAnims()))
        finish()
    }
}

/** Sits and scratches behind the ear. */
class PlayScratch(dog: DogActor) : DogBehavior(dog) {
    override fun fillTasks() {
        setPose(ActorPose.SIT)
        playAnimation("sit/old/scratching_behind_the_ear")
        finish()
    }
}

/** Walks a few steps on and sniffs. */
class PlayWander(dog: DogActor) : DogBehavior(dog) {
    override fun fillTasks() {
        setPose(ActorPose.STAND)
        setWalkMode()
        // Goes 120 along the sign of direction and keeps worldZ.
        addCommand(GoAction(Vector2(actor.worldX + AngleUtils.sign(direction) * 120f, actor.worldZ)).apply { setStop(true) })
        playAnimation("idle/sniffing")
        finish()
    }
}
