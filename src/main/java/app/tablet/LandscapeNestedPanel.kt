/*
 * A panel base holding a late-set landscape nest and exposing its landscape.
 */
package app.tablet

import landscape.Landscape
import landscape.LandscapeNest
import rs.lib.mp.ui.Panel

abstract class LandscapeNestedPanel : Panel() {
    lateinit var landscapeNest: LandscapeNest

    val landscape: Landscape get() = landscapeNest.landscape
}
