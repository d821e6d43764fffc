package weather

import rs.lib.mp.ui.Control

/** The current-weather box: a themed skin under whatever the screen puts in it. */
class WeatherStatePanel : Control()
