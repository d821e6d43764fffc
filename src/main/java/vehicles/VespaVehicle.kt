/*
 * Configures the Vespa vehicle: length, speed range, anchor, hit size, four symbol variants and
 * seat points scaled by the street's vector scale.
 */
package vehicles

import math.Vector2
import street.StreetLife

class VespaVehicle(streetLife: StreetLife) : VehicleSymbol(streetLife, "VespaSymbol") {
    init {
        val vs = 0.35f * streetLife.getVectorScale()
        setLength(160f)
        setSpeedRange(0.06f, 0.15f)
        setAnchor(42f, -91f)
        setHitSize(140f, 50f)
        driverSitPoint = Vector2(-30 * vs, -72 * vs)
        passengerSitPoint = Vector2(-60 * vs, -72 * vs)
        // Acceleration also scales with the street's vector scale.
        acceleration = 0.0001f * streetLife.getVectorScale()
        symbolNames = arrayOf<String?>("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }

    companion object
}
