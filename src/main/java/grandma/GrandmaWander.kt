/*
 * Makes grandma wander: she leaves home or appears at point 1, then animates random wander nodes
 * until more than 60 elapse, then returns.
 */
package grandma

import kotlin.random.Random
import app.spine.SpineActor
import app.actor.action.DogAnimateTask
import app.actor.action.DogIdleTask
import app.actor.action.DogSniffTask

class GrandmaWander(actor: SpineActor) : GrandmaScript("grandma_wander", actor) {
  private val wanderNodes = arrayOf<Int>(15, 11, 34, 8, 5, 1, 18, 9)

  override fun doStart() {
    if (isStartPoint(1)) {
      exitHome()
    } else {
      placeAtPoint(1)
    }
    addCommand(DogAnimateTask(8))
    super.doStart()
  }

  override fun onTasksDone() {
    // Once over 60, this branch queues the return sequence instead of another node.
    if (elapsed > 60f) {
      addCommand(DogAnimateTask(2))
      addCommand(DogIdleTask())
      addCommand(createReturnTask())
      addCommand(DogSniffTask())
      return
    }
    val index = wanderNodes.random(Random)
    addCommand(DogAnimateTask(index))
  }

  companion object
}
