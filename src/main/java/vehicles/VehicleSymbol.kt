/*
 * Provides a tappable moving vehicle symbol that can carry a driver and a passenger figure. The
 * figures are placed at seat points that subclasses must set in init before any attach call. It
 * picks a random color on spawn if none is set, and moves only in phase 0. The figures it holds
 * are disposed with it.
 */
package vehicles

import colors.VehicleColors
import figure.VehicleFigure
import math.Vector2
import rs.lib.mp.pixi.RsMotionEvent
import street.StreetLife
import symbol.LandscapeSymbol
import util.RandomUtils

abstract class VehicleSymbol(streetLife: StreetLife, symbolName: String) :
  LandscapeSymbol(streetLife, symbolName, 0.35f) {
  private var driverMan: VehicleFigure? = null
  private var passengerMan: VehicleFigure? = null
  protected lateinit var driverSitPoint: Vector2
  protected lateinit var passengerSitPoint: Vector2
  private var count = 0

  override fun onSpawn() {
    super.onSpawn()
    if (color == -1) color = RandomUtils.pick(VehicleColors.all())
  }

  override fun doDispose() {
    if (driverMan != null && !driverMan!!.isDisposed()) driverMan!!.dispose()
    if (passengerMan != null && !passengerMan!!.isDisposed()) passengerMan!!.dispose()
    super.doDispose()
  }

  /**
   * Speed is derived from vx each time, so it does not compound: the count cycle 0, 1, 2 gives
   * vx/2, vx/2, then 4·vx.
   */
  override fun doTap(e: RsMotionEvent) {
    super.doTap(e)
    // every tap changes the speed: slow, slow, fast
    var v = vx
    if (count % 3 == 0) v = vx / 2
    if (count % 3 == 1) v = vx / 2
    if (count % 3 == 2) v = 4 * vx
    speed = v
    count++
  }

  fun attachDriver(man: VehicleFigure) {
    // Reattaching the same figure does nothing, and attaching a different one disposes the
    // previous figure first.
    if (driverMan === man) return
    if (driverMan != null) driverMan!!.dispose()
    driverMan = man
    man.setWorldX(driverSitPoint.data[0])
    man.setWorldY(driverSitPoint.data[1])
    addChild(man)
  }

  fun attachPassenger(man: VehicleFigure) {
    if (passengerMan === man) return
    if (passengerMan != null) passengerMan!!.dispose()
    passengerMan = man
    man.setWorldX(passengerSitPoint.data[0])
    man.setWorldY(passengerSitPoint.data[1])
    addChild(man)
  }

  override fun tick(l: Long) {
    super.tick(l)
    if (phase == 0) {
      updatePosition(l.toFloat(), speed, acceleration)
      updateAnimation(l.toFloat())
    }
  }
}
