/*
 * Describes where an actor should go: a navigation node plus offsets, or, with nodeId -1, a stored
 * x with z or a level. The resolve methods turn that into world coordinates for an ActionContext.
 * They choose an approach x and a side value of 1 or 2 from the optional two-entry offsets and the
 * mover's position. Node targets take x from the node position's x and z from its y.
 * isFixedPosition, isFlipped, isEnabled, locked and rules are only stored here.
 */
package app.scene.base

import math.AngleUtils
import landscape.LandscapeInfoHelper
import math.Vector2
import app.navigation.Navigation
import kotlin.math.abs

open class Target {
    class Rule(
        val kind: Int,
        private val value: Int = 0
    ) {
        /**
         * Value 0 is a wildcard: Rule(k).matches(5) is true, Rule(k, 3).matches(5) is false.
         */
        fun matches(i: Int): Boolean = value == 0 || i == value
    }

    /**
     * NaN means unset; methods that fall back on it for a node-less target throw
     * IllegalStateException.
     */
    var x: Float = Float.NaN
        protected set

    var z: Float = Float.NaN
        protected set

    /**
     * -1 means no node, so the stored x, z or level are used instead.
     */
    var nodeId = -1
    /**
     * 0 accepts either side; 1 and 2 pick offsets[0] and offsets[1].
     */
    var side = 0

    var level = LandscapeInfoHelper.LevelId.UNDEF
    var xOffset = 0f // Additional horizontal offset from target's node x
    var zOffset = 0f // Additional depth offset from target's node z
    var offsets: Array<Float>? = null // Two x offsets around the base x, one per side

    var rules: Array<Rule> = arrayOf()

    var isFixedPosition = false

    var isFlipped = false

    var isEnabled = true

    var locked = false
        internal set

    constructor()

    constructor(nodeId: Int) {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) {
        this.x = x
        this.z = z
    }

    constructor(x: Float, levelId: LandscapeInfoHelper.LevelId) {
        this.x = x
        this.level = levelId
    }

    // Approach x and side; with two offsets the one nearer to the mover is chosen.
    fun resolvePosition(s: ActionContext): Pair<Float, Int> {
        val moverX = s.actor.worldX
        val offsets = this.offsets
        // xOffset only applies to node targets; a stored x is used as is.
        val baseX = if (nodeId == -1) {
            check(!x.isNaN())
            x
        } else {
            val node = s.navigation.node(nodeId)
            node.position.x + xOffset
        }
        val side = this.side
        // Ties go to side 1. With offsets [-20, 20], baseX 100 and mover 50, offX1 80 is 30 away
        // and offX2 120 is 70 away, giving (80, 2). Without offsets, mover 50 < 100 also gives
        // side 2.
        return if (side != 0) {
            baseX + offsetForSide(side) to side
        } else if (offsets == null) {
            baseX to if (moverX < baseX) 2 else 1
        } else {
            val offX1 = baseX + offsets[0]
            val offX2 = baseX + offsets[1]
            if (abs(moverX - offX1) < abs(moverX - offX2)) {
                offX1 to 2
            } else {
                offX2 to 1
            }
        }
    }

    fun offsetForSide(i: Int): Float {
        val offsets = offsets
        return if (offsets == null) {
            0f
        } else {
            // A request for the other side falls back to the fixed side. With side 0, i must be 1
            // or 2, or the array index fails.
            val resolvedSide = if (matchesSide(i)) {
                i
            } else {
                side
            }
            offsets[resolvedSide - 1]
        }
    }

    fun matchesSide(i: Int): Boolean {
        val current = side
        val matches = if (current == 0) {
            true
        } else {
            i == current
        }
        return matches
    }

    /**
     * True when the target lies in the facing direction: sign +1, target 200 and mover 150 give 50
     * > 0; equal x gives false.
     */
    fun isAhead(s: ActionContext): Boolean {
        val targetX = resolveXOnNav(s.navigation, s.direction)
        val moverX = s.actor.worldX
        val dir = AngleUtils.sign(s.direction)
        return dir * (targetX - moverX) > 0f
    }

    fun resolvePoint(s: ActionContext): Vector2 = resolveWithZ(s).first

    /**
     * The Int is resolvePosition's side value.
     */
    fun resolveWithZ(s: ActionContext): Pair<Vector2, Int> {
        val (x, scale) = resolvePosition(s)
        val z = resolveZ(s)
        val point = Vector2(x, z)
        return point to scale
    }

    fun resolveXOnNav(nav: Navigation, i: Int) = if (nodeId == -1) {
        check(!x.isNaN())
        x + offsetForSide(i)
    } else {
        nav.node(nodeId).position.x + xOffset + offsetForSide(i)
    }

    /**
     * A node wins over a stored z, which wins over the level's z; with none of these it throws.
     */
    fun resolveZ(s: ActionContext): Float = if (nodeId != -1) {
        resolveZOnNav(s.navigation)
    } else if (!z.isNaN()) {
        z
    } else if (level != LandscapeInfoHelper.LevelId.UNDEF) {
        s.levels[level].z
    } else {
        error("No way to resolve z")
    }

    /**
     * zOffset is added only for node targets.
     */
    fun resolveZOnNav(nav: Navigation) = if (nodeId == -1) {
        check(!z.isNaN())
        z
    } else {
        nav.node(nodeId).position.y + zOffset
    }

    override fun toString() = "Target, nodeId=$nodeId, x=$x, z=$z, levelId=$level, xOffset=$xOffset, zOffset=$zOffset"

    companion object {
        /**
         * Unlike resolveXOnNav, a node-less target returns x without any side offset; callers pass
         * s.direction as the side.
         */
        fun computeX(s: ActionContext, target: Target) =
            if (target.nodeId == -1) {
                check(!target.x.isNaN())
                target.x
            } else {
                val node = s.navigation.node(target.nodeId)
                node.position.x + target.xOffset + target.offsetForSide(s.direction)
            }
    }
}
