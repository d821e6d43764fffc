/*
 * Configures the Harley vehicle's length, speed range, anchor, hit size and four symbol variants.
 */
package vehicles

import math.Vector2
import street.StreetLife

class HarleyVehicle(streetLife: StreetLife) : VehicleSymbol(streetLife, "HarleySymbol") {
    init {
        setLength(204f)
        // Seat points are scaled by 0.35 times the landscape vector scale.
        val vs = 0.35f * landscapeVectorScale
        driverSitPoint = Vector2(-57 * vs, -60 * vs)
        passengerSitPoint = Vector2(-85 * vs, -62 * vs)
        setSpeedRange(0.06f, 0.15f)
        setAnchor(48f, -83f)
        setHitSize(120f, 40f)
        symbolNames = arrayOf<String?>("harley-01", "harley-02", "harley-03", "harley-04")
    }
}
