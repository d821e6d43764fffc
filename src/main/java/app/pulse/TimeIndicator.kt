/*
 * Wraps a TimeLabel in a control whose minimum width follows the time format and the device type,
 * and can show a caller-supplied label in its place. While on stage it can listen for time-format
 * changes, which post a width update through the thread controller.
 */
package app.pulse

import device.DeviceInfo
import platform.AppConfig
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Control
import time.Moment
import time.TimeFormats
import kotlin.math.ceil

class TimeIndicator(moment: Moment) : Control(TimeLabel(moment)) {
  private var useCustomLabel = false
  private var customLabel: Container? = null
  private val updateTask: () -> Unit = { scheduleWidthUpdate(this) }
  private var typeLabel = "TimeIndicator"

  init {
    name = "timeIndicator"
    setSizeToContent(true)
  }

  fun setCustomLabel(label: Container?) {
    if (customLabel == label) return
    customLabel = label
    useCustomLabel = label != null
    invalidateLabel()
  }

  /**
   * The custom label is returned only while one is set; setting null falls back to the default
   * TimeLabel.
   */
  override fun resolveLabel(): DisplayObject? {
    val defaultLabel = getDefaultLabel()
    return if (useCustomLabel) {
      customLabel
    } else defaultLabel
  }

  /**
   * The format listener is added only when AppConfig.trackTimeFormat is on, and the same flag
   * guards its removal.
   */
  override fun doStageAdded() {
    super.doStageAdded()
    if (AppConfig.trackTimeFormat) {
      TimeFormats.onChange.add(this.updateTask)
    }
    updateWidth()
  }

  override fun doStageRemoved() {
    if (AppConfig.trackTimeFormat) {
      TimeFormats.onChange.remove(this.updateTask)
    }
    super.doStageRemoved()
  }

  override fun getTypeName(): String = typeLabel

  val timeLabel: TimeLabel
    get() = getContent() as TimeLabel

  /**
   * Starts at 100 scaled units, adds 20 for 12-hour formats, then multiplies by 1.5 on tablets or
   * 1.3 on other non-desktop devices: scale 2, 12-hour, tablet gives (200 + 40) × 1.5 = 360. The
   * height stays unconstrained (NaN).
   */
  private fun updateWidth() {
    val scale = requireStage().getUiManager().getScale()
    var w = 100 * scale
    // Extra room for the AM/PM marker
    if (!TimeFormats.getCurrent().is24Hour()) {
      w += 20 * scale
    }
    if (!DeviceInfo.isDesktop()) {
      w *= if (DeviceInfo.isTablet()) 1.5f else 1.3f
    }
    setMinSize(ceil(w.toDouble()).toFloat(), Float.NaN)
  }

  companion object {
    private fun updateWidthTask(indicator: TimeIndicator) {
      indicator.updateWidth()
    }

    private fun scheduleWidthUpdate(indicator: TimeIndicator) {
      indicator.threadController.post {
        updateWidthTask(indicator)
      }
    }
  }
}
