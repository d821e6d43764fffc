package figure

import street.StreetLife
import symbol.LandscapeSymbol

/** A rider seated on a vehicle. */
class VehicleFigure(life: StreetLife, symbolName: String) : LandscapeSymbol(life, symbolName, 0.35f)
