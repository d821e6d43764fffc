package task

import app.scene.base.VillageEvent

/** Names of the task-queue entries of village events; producers and DogBehavior share them. */
object EventTaskNames {
    /**
     * Producers and DogBehavior must both build names here so they match. lowercase() doesn't
     * depend on the locale.
     */
    fun nameOf(event: VillageEvent): String = "event_" + event.name.lowercase()
}
