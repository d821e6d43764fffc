/*
 * Turns the landscape part lifecycle into actor hooks. doInit forwards to onInit. doAttach
 * subscribes a stored listener to the context's onChange, and doDetach removes that listener
 * before calling onDeactivate. The accessors return the part's display object, stage, context and
 * vector scale under actor-facing names.
 */
package part

import landscape.LandscapeContextDelta
import landscape.LandscapePart
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.context.LandscapeContext

/** A landscape part with actor hooks: onInit, onLandscapeContextChange while attached, onDeactivate on detach. */
open class ActorBase(name: String = "") : LandscapePart(name) {
    /**
     * Kept in one field so the same instance is added on attach and matched on remove. The event's
     * delta is cast, so it must be a LandscapeContextDelta.
     */
    private val contextListener = { e: DeltaEvent -> onLandscapeContextChange(e.delta as LandscapeContextDelta) }

    val displayObject: DisplayObject
        get() = getDob()

    fun getStage(): Stage? = getDob().stage

    fun getLandscapeContext(): LandscapeContext = getContext()

    fun getHeightScale(): Float = getVectorScale()

    /** Tints obj with the light at distanceM (layer: haze rule of the context). */
    fun applyTintByName(obj: DisplayObject, distanceM: Float, layer: String) {
        getContext().computeColorTransform(obj.requestColorTransform(), distanceM, layer)
        obj.applyColorTransform()
    }

    protected open fun onInit() {}

    protected open fun onDeactivate() {}

    protected open fun onLandscapeContextChange(delta: LandscapeContextDelta) {}

    override fun doInit() = onInit()

    override fun doAttach() {
        getContext().onChange.add(contextListener)
    }

    override fun doDetach() {
        getContext().onChange.remove(contextListener)
        onDeactivate()
    }
}
