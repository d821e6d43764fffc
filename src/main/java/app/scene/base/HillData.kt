package app.scene.base

import hills.HillActor

/** Heights of the village's hill layers, far to near (placeholder values: the landscape data is not in the code). */
object HillData {
    /**
     * Each nearer layer is lower than the one behind it.
     */
    val heights = floatArrayOf(120f, 95f, 70f, 50f)
}

class Hill1Actor(height: Float) : HillActor("hill1", height)

class Hill2Actor(height: Float) : HillActor("hill2", height)
