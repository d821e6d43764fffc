/*
 * A debug slider sets the visibility of the debug weather model over a 50 to 10000 range. On stage
 * add it takes its start value from the model, with NaN mapped to the maximum, and listens for
 * value changes and option changes. Each value change resets the forecast, then enables it at the
 * maximum or fixes the value otherwise, and applies, refreshes and notifies the model. Showing the
 * slider resets and refreshes the debug weather too, and DebugOptions decides whether it is shown.
 */
package app.pulse

import app.tablet.LandscapeView
import math.MathUtil
import i18n.Localization
import rs.core.event.EventListener
import rs.lib.mp.ui.Slider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class VisibilitySlider(private val screen: LandscapeView) : Slider() {
    init {
        name = "visibilitySlider"
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Only showing the slider touches the model: its forecast is reset, refreshed and announced;
     * hiding changes nothing else.
     */
    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        if (!value) return
        val weather = YoModel.debugWeather
        weather.forecast.reset()
        weather.refresh()
        weather.notifyChanged()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Height follows the style scale, e.g. scale 2 gives 20.
        height = 10 * requireStage().style.getScale()
        min = 50f
        max = 10000f
        // A NaN visibility starts the slider at 10000, the value the change listener treats as
        // forecast enabled.
        this.value = YoModel.debugWeather.visibility.let { if (it.isNaN()) max else it }
        onValueChange.add(debugWeatherListener)
        valueFormatter = VisibilityFormatter()
        title = "${Localization.translate("Visibility")} "
        YoModel.options.onChange.add(debugVisibilityListener)
        setVisible(DebugOptions.isVisibilityVisible())
    }

    override fun doStageRemoved() {
        YoModel.options.onChange.remove(debugVisibilityListener)
        super.doStageRemoved()
    }

    private val debugVisibilityListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Posted through threadController, so the option change is applied via the slider's
            // controller rather than in the caller.
            threadController.post {
                setVisible(DebugOptions.isVisibilityVisible())
            }
        }
    }

    private val debugWeatherListener = object : EventListener<Slider> {
        override fun onEvent(value: Slider) {
            val visibility = this@VisibilitySlider.value
            val model = YoModel

            fun setVisibilityFunction() {
                val debugWeather = model.debugWeather
                debugWeather.forecast.reset()
                // Exact match on the maximum: 10000 enables the forecast instead of fixing a
                // value, while 2500 sets the forecast value to 2500.
                if (visibility == 10000f) {
                    debugWeather.forecast.enabled = true
                } else {
                    debugWeather.forecast.value.set(visibility)
                }
                debugWeather.forecast.apply()
                debugWeather.refresh()
                debugWeather.notifyChanged()
            }

            setVisibilityFunction()
        }
    }

    class VisibilityFormatter : Slider.ValueFormatter() {
        override fun format(value: Float): String {
            return "${MathUtil.format(value)}"
        }
    }
}
