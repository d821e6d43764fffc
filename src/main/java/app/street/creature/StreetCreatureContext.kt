/*
 * Copies the landscape, view and stage from a StreetLife; a null stage makes construction throw.
 */
package app.street.creature

import street.StreetLife
import app.creature.CreatureContext

class StreetCreatureContext(val streetLife: StreetLife) : CreatureContext() {
	init {
		setLandscape(streetLife.landscape())
		setView(streetLife.view())
		setStage(checkNotNull(streetLife.stage))
	}
}
