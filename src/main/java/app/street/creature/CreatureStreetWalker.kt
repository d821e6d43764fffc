/*
 * Walks a street creature in from one street edge and reports its exit. Side 1 starts half a body
 * width left of street.leftX and side 2 half a width right of rightX; side 0 is resolved on enter,
 * taking 2 when direction is 2 and 1 otherwise.
 */
package app.street.creature

import street.Street
import app.creature.CreatureWalker

class CreatureStreetWalker(creature: StreetCreature, private val street: Street) : CreatureWalker(creature) {
	private var side = 0

	var notifyOnExit = true

	fun setSide(side: Int) {
		this.side = side
	}

	override fun onExit() {
		super.onExit()
		creature.setWalking(false)
		// exited() is reported only for an uncancelled walk with a side set and notifyOnExit on.
		if (!cancelled && side!=0 && notifyOnExit) {
			creature.exited()
		}
	}

	override fun onEnter() {
		creature.setWalking(true)
		if (side == 0) {
			side = if (creature.direction == 2) 2 else 1
		}
		if (side == 1) {
			setStartX(street.leftX - creature.width/2f)
		} else if (side == 2) {
			setStartX(street.rightX + creature.width/2f)
		}
		super.onEnter()
	}
}
