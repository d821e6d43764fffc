package part

import landscape.LandscapeContextDelta
import landscape.LandscapePart
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject

/** A landscape part that follows its landscape's context (light, snow, colours) while attached. */
open class ActorBase(name: String = "") : LandscapePart(name) {
    private val contextListener = { e: DeltaEvent -> onLandscapeContextChange(e.delta as LandscapeContextDelta) }

    override fun doInit() = onInit()

    override fun doAttach() {
        getContext().onChange.add(contextListener)
    }

    override fun doDetach() {
        getContext().onChange.remove(contextListener)
        onDeactivate()
    }

    protected open fun onInit() {}

    protected open fun onDeactivate() {}

    protected open fun onLandscapeContextChange(delta: LandscapeContextDelta) {}

    /** Tints dob with the context's light, hazed for distance (m) on layer. */
    fun applyTintByName(dob: DisplayObject, distance: Float, layer: String) {
        getContext().computeColorTransform(dob.requestColorTransform(), distance, layer)
        dob.applyColorTransform()
    }
}
