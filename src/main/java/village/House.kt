package village

import app.scene.base.GardenActorFactory
import app.scene.base.VillageLifePart
import app.spine.SpineActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/** The house door (door skeleton at village point 1): its clips open and close it as the humans go in and out. */
class House(private val life: VillageLifePart) {
    private var door: SpineActor? = null

    fun doorActor(): SpineActor? = door

    /** Shows the loaded door skeleton at the door point. */
    fun attach(obj: SpineObject) {
        val p = life.navigation.node(GardenActorFactory.HOME_POINT).position
        door = SpineActor(life.tree, obj).also {
            it.name = "door_spn"
            it.idleAnimation = "idle"
            it.setScale(0.78124994f)
            it.worldX = p.x
            it.worldZ = p.y - 1f
            it.updateBounds()
            life.stage.addChild(it)
            // Starts the looping idle on track 0 at once.
            obj.playing = true
            obj.state.setAnimation(0, "idle", true)
        }
    }

    /**
     * False with no door, no skeleton or no such clip.
     */
    fun hasAnimation(name: String) = door?.spineObject?.state?.hasAnimation(name) == true

    /** Plays name once at speed; null without a door or that clip. */
    fun playAnimation(name: String, speed: Float): SpineTrackEntry? =
        door?.takeIf { hasAnimation(name) }?.spineObject?.state?.setAnimation(0, name, false)?.also { it.timeScale = speed }

    fun setAnimation(name: String, speed: Float, loop: Boolean) {
        // Does nothing without a door or that clip.
        door?.takeIf { hasAnimation(name) }?.spineObject?.state?.setAnimation(0, name, loop)?.timeScale = speed
    }

    /** Queues name after the current clip. */
    fun addAnimation(name: String, speed: Float, loop: Boolean) {
        // Delay 0, so it starts when the current clip ends.
        door?.takeIf { hasAnimation(name) }?.spineObject?.state?.addAnimation(0, name, loop, 0f)?.timeScale = speed
    }
}
