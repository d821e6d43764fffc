package landscape

import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import skymodel.SkyModelDelta

/** The sky area of a view, in view pixels; a size change dispatches a SkyModelDelta. */
class SkyModel {
    val onChange = EventDispatcher<DeltaEvent>()
    private var width = 0f
    private var height = 0f

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    /**
     * Always 1: the sky's size is already in view pixels.
     */
    fun getPixelRatio(): Float = 1f

    fun setSize(width: Float, height: Float) {
        // Equal sizes dispatch nothing, so listeners see one SkyModelDelta per real change.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        onChange.dispatch(DeltaEvent(SkyModelDelta(sizeChanged = true)))
    }
}
