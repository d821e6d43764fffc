package symbol

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import street.StreetLife
import kotlin.random.Random

/**
 * A frame-animated figure moving along the street: its speed vx is picked in the speed range (scaled by the
 * landscape) at spawn; while phase is 0 it moves and cycles its frames (symbolNames).
 */
open class LandscapeSymbol(protected val life: StreetLife, symbolName: String, scale: Float) : Actor2d(Quad()) {
    var speed = 0f
    var acceleration = 0f
    /** 0 moving, 1 stopped. */
    var phase = 0
    /** 1 drives left, 2 right. */
    var direction = 2
    var symbolNames: Array<String?> = arrayOf(symbolName)
    var frame = 0
        private set
    private var length = 0f
    private var minSpeed = 0f
    private var maxSpeed = 0f
    private var frameTime = 0f

    val landscapeVectorScale: Float
        get() = life.getVectorScale()

    init {
        name = symbolName
        color = -1
        content.setScale(scale)
    }

    fun setLength(l: Float) {
        length = l
    }

    /** World units per ms, before the landscape's scale. */
    fun setSpeedRange(min: Float, max: Float) {
        minSpeed = min
        maxSpeed = max
    }

    fun setAnchor(x: Float, y: Float) {
        content.pivotX = x
        content.pivotY = y
    }

    fun setHitSize(w: Float, h: Float) {
        // The hit box is centred on x and lies above y.
        hitRect = Rectangle(-w / 2, -h, w, h)
    }

    open fun onSpawn() {
        // vx is picked evenly in [min, max) and scaled. A range of 0.1–0.2 at scale 2 gives
        // 0.2–0.4.
        vx = (minSpeed + Random.nextFloat() * (maxSpeed - minSpeed)) * landscapeVectorScale
        speed = vx
    }

    /** Moves by speed (units/ms) in the direction; speed grows by acc per ms up to 4 vx. */
    fun updatePosition(dt: Float, speed: Float, acc: Float) {
        // Direction 2 moves toward +x, and any other value toward -x.
        worldX += (if (direction == 2) 1 else -1) * speed * dt
        // Only a non-zero acceleration updates speed. It grows from the passed speed, not
        // this.speed, and is capped at 4 vx.
        if (acc != 0f) this.speed = (speed + acc * dt).coerceAtMost(4 * vx)
    }

    /** Next frame every 100 ms of driving. */
    fun updateAnimation(dt: Float) {
        frameTime += dt
        if (frameTime < 100f) return
        // The remainder is dropped, so a 250 ms step still advances a single frame.
        frameTime = 0f
        // The frames wrap around. With three names they go 0, 1, 2, 0.
        frame = (frame + 1) % symbolNames.size
        content.name = symbolNames[frame]
    }
}
