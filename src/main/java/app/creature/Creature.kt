package app.creature

import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Quad

/** What a creature is placed with: its landscape, view and the stage it joins. */
open class CreatureContext {
    var landscape: Landscape? = null
        private set
    var view: LandscapeView? = null
        private set
    var stage: Container? = null
        private set

    fun setLandscape(l: Landscape) {
        landscape = l
    }

    fun setView(v: LandscapeView) {
        view = v
    }

    fun setStage(s: Container) {
        stage = s
    }
}

/** A small world-placed display actor of the landscape (street people, village animals). */
abstract class Creature(val context: CreatureContext) : Actor2d(Quad()) {
    /** 1 walks left, 2 right. */
    var direction = 2
    var isWalking = false
        private set
    /** Told once the creature has left the scene. */
    var onExited: ((Creature) -> Unit)? = null

    fun setWalking(walking: Boolean) {
        isWalking = walking
    }

    fun exited() {
        onExited?.invoke(this)
    }

    /** Kind of creature (grandpa picks a script for the most common one). */
    open fun typeId(): Int = 0
}

/** Walks a creature from startX in its direction at speed (units/s) for span units, then exits. */
open class CreatureWalker(val creature: Creature) {
    var cancelled = false
        private set
    var isRunning = false
        private set
    private var startX = 0f
    var span = 1000f
    var speed = 60f

    fun setStartX(x: Float) {
        startX = x
    }

    open fun onEnter() {
        creature.worldX = startX
    }

    open fun onExit() {}

    /**
     * direction 2 moves toward +x, and any other value moves toward −x.
     */
    private val dir get() = if (creature.direction == 2) 1 else -1

    fun start() {
        isRunning = true
        onEnter()
    }

    fun tick(dt: Long) {
        if (!isRunning) return
        // dt is in ms: at 60 units/s, a 16 ms tick moves 0.96 units.
        creature.worldX += dir * speed * dt / 1000f
        // Distance is measured from startX, so a span of 1000 ends after 1000 units at any speed.
        if ((creature.worldX - startX) * dir >= span) stop()
    }

    fun cancel() {
        cancelled = true
        stop()
    }

    private fun stop() {
        // Guard so onExit runs at most once per start, whether the walk ends or is cancelled.
        if (!isRunning) return
        isRunning = false
        onExit()
    }
}
