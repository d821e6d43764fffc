package village

import app.actor.action.BarrierCommand
import app.actor.action.DogAnimateTask
import app.actor.action.EndCommand
import app.scene.base.ActionContext
import app.scene.grandpadog.ActionScene
import app.scene.grandpadog.GrandpaActor
import dog.DogActor
import dog.DogBehavior

/** Grandpa (side A) holds out a sausage on the road and the dog (side B, EatScript) eats it. */
class InteractionDogEatsSausage(private val grandpa: GrandpaActor, private val dog: DogActor) : VillageRoutine(grandpa, dog) {
    private var givenA = false
    private var givenB = false

    /** Grandpa's side: walks to the road spot and waits for the dog. */
    inner class GiveScript : ActionScene("dog_eats_sausage", grandpa) {
        override fun fillTasks() {
            exitHome()
            addCommand(DogAnimateTask(1))
            // The join is queued after the exit and the animate task.
            addCallback { join(this) }
        }
    }

    /** The dog's side. */
    inner class EatScript : DogBehavior(dog) {
        override fun fillTasks() = join(this)
    }

    override fun fillA(s: ActionContext) {
        // Each side plays once; its second call ends.
        if (givenA) return s.addCommand(EndCommand())
        givenA = true
        s.addCommand(BarrierCommand())
        s.playAnimation("dog/sosiska")
        // A side-A context that is not an ActionScene makes this cast throw.
        s.addCommand((s as ActionScene).createReturnTask())
    }

    override fun fillB(s: ActionContext) {
        if (givenB) return s.addCommand(EndCommand())
        givenB = true
        s.addCommand(BarrierCommand())
        s.playAnimation("scene/eat/sausage")
    }

    override fun onFinish() {
        b.actor.finishActivity()
    }
}
