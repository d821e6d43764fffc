/*
 * Builds and queues the command sequence that walks or runs the actor horizontally to a target,
 * then finishes itself at once. The target is either a navigation node plus an offset or a free
 * point. execute compares the target x with the actor's x and decides which steps are needed: a
 * turn, a walk/run transition clip, a start, a stop clip, or an overshoot followed by a turn back.
 * It brackets the moves with SetMoving(true) and SetMoving(false). The setters for exact, stop,
 * waitCycle, walkAfterRun and prevSide only have an effect if they are called before execute.
 */
package app.actor.action

import math.AngleUtils
import animal.AnimalBehavior
import app.scene.base.ActorScript
import math.Vector2

class GoAction : Command {
    private var exact = false
    private var waitCycle = false
    private var stop = false
    private var walkAfterRun: Boolean = false
    /**
     * 0 means there was no earlier movement side; any other value sets forceTurn whenever the new
     * side differs from it.
     */
    private var prevSide: Int = 0
    private val scene get() = s
    private val offset: Vector2

    constructor(nodeIndex: Int, offset: Vector2) {
        this.nodeIndex = nodeIndex
        this.offset = offset
        dstPoint = Vector2()
    }

    /**
     * Point mode is marked by nodeIndex -1, and execute replaces the zero offset with a value
     * measured from node 0.
     */
    constructor(dstPoint: Vector2) : this(-1, Vector2()) {
        this.dstPoint = dstPoint
    }

    override fun describe(): String {
        return if (nodeIndex == -1) {
            "go($dstPoint, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        } else "go($nodeIndex, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
    }

    override fun execute() {
        val actor = scene.getActor()
        if (!actor.isSpawned()) throw IllegalArgumentException("Actor " + actor.name + " is not spawned")
        val list = java.util.ArrayList<Command>()
        // In point mode the target is re-expressed relative to node 0, so every MoveAction below
        // can take a node index and an offset. For example, dstPoint (30,4) with node 0 at (10,0)
        // gives offset (20,4).
        val count = nodeIndex.coerceAtLeast(0)
        val offset = if (nodeIndex < 0) {
            dstPoint - scene.navigation.node(count).position
        } else {
            this.offset
        }
        val dst = if (nodeIndex < 0) dstPoint else scene.navigation.node(nodeIndex).position + offset
        val delta = dst.x - scene.getPosition().x
        val side = AngleUtils.directionFromDelta(delta)
        val turn = side != scene.getDirection()
        // the side differs from the one given by the previous movement
        val forceTurn = prevSide != 0 && side != prevSide
        // If the actor is already within 5 units, or within 0.000001 when exact, the action ends
        // without queueing anything, unless prevSide forces a turn back.
        if (!forceTurn && kotlin.math.abs(delta) < (if (exact) 0.000001f else 5f)) {
            finish()
            return
        }
        // seq is the part of track 0's name before '/', so "run/walk_run" gives "run". A name
        // without '/' gives "", which falls back to the base animation.
        var seq = scene.actor.trackNames[0].substringBefore('/', "")
        if (seq.length == 0) seq = scene.actor.getBaseAnimation()
        // When the actor turns mid-stride and the base animation no longer matches the playing
        // clip, a transition clip aimed at dst is queued before the turn.
        if (turn && scene.animator.isTrackActive(0) && listOf("walk", "run").contains(seq)) {
            if (scene.actor.getBaseAnimation() != seq) {
                val currentSeq = scene.actor.getBaseAnimation()
                if (currentSeq == "walk") {
                    val cmd = PlayAnimation("run/run_walk")
                    cmd.setTargetPoint(dst)
                    list.add(cmd)
                } else if (currentSeq == "run") {
                    val cmd = PlayAnimation("run/walk_run")
                    cmd.setTargetPoint(dst)
                    list.add(cmd)
                }
            }
        }
        if (turn) {
            addTurn(list, side)
        } else if (seq == "idle" || seq == "stand" || seq.length == 0) {
            list.add(StartMoveCommand(scene.actor.getBaseAnimation() == "run"))
        }

        list.add(SetMoving(true))
        if (stop) {
            // The stop clip is "<base>/stop", or "<base>/end" when the skeleton has no stop clip.
            var seqStop = scene.actor.getBaseAnimation() + "/stop"
            if (!scene.getSpineObject().getState().hasAnimation(seqStop)) {
                seqStop = scene.actor.getBaseAnimation() + "/end"
            }
            val walkToStopDistance = scene.getActor().getAnimationDistance(seqStop)
            // The stopping distance points back against the movement. With delta 100 and a 20-unit
            // stop clip it is -20 (-28 when exact), so the move ends 20 short and the stop clip
            // covers the rest.
            var runStoppingDis = -kotlin.math.sign(delta) * walkToStopDistance
            if (exact) runStoppingDis *= 1.4f
            // With a forced turn, the move instead overshoots the target by the stopping distance,
            // and a turn back to prevSide is added below.
            if (forceTurn) {
                val runCommand =
                    MoveAction(count, MoveAction.MoveKind.MOVE_OFFSET)
                runCommand.setWaitCycle(true)
                runCommand.setOffset(Vector2(offset.x - runStoppingDis, offset.y))
                list.add(runCommand)
            } else if (kotlin.math.abs(delta) > kotlin.math.abs(runStoppingDis)) {
                val runCommand =
                    MoveAction(count, MoveAction.MoveKind.MOVE_OFFSET)
                runCommand.setWaitCycle(waitCycle && !exact)
                runCommand.setOffset(Vector2(offset.x + runStoppingDis, offset.y))
                list.add(runCommand)
            }

            if (forceTurn) addTurn(list, prevSide)
            if (forceTurn && exact) {
                val adjustCommand: Command =
                    MoveAction(count, Vector2(offset.x - runStoppingDis, offset.y))
                list.add(adjustCommand)
            }

            // A short exact hop passes the fraction of the stop clip it needs; delta 10 with a
            // 20-unit clip gives 0.5.
            if (exact && kotlin.math.abs(delta) < walkToStopDistance) {
                val stopCommand: Command = StopMoveCommand(
                    exact,
                    dst.x,
                    kotlin.math.abs(delta) / walkToStopDistance
                )
                list.add(stopCommand)
            } else list.add(StopMoveCommand(exact, dst.x))

        } else {
            // Without stop, the actor moves straight to the offset, honoring exact.
            val cmd = MoveAction(count, MoveAction.MoveKind.MOVE_OFFSET)
            cmd.setExact(exact)
            cmd.setOffset(offset)
            list.add(cmd)
            if (forceTurn) addTurn(list, prevSide)
        }

        if (!stop && !exact && waitCycle) {
            val waitTracksCommand = WaitTracksCommand()
            waitTracksCommand.setWaitCycle(true)
            list.add(waitTracksCommand)
        }

        // This applies only when the clip playing at execute time was a run.
        if (walkAfterRun && seq == "run") {
            list.add(PlayAnimation("run/run_walk"))
            list.add(SetModeCommand("walk"))
        }
        list.add(SetMoving(false))
        // The whole list goes in at position 0 of the scene's command queue and the action
        // finishes immediately; the queued commands do the actual moving.
        scene.getCommandQueue().add(0, list)
        finish()
    }

    /**
     * The kind of turn command depends on the scene's type, and a scene that is neither
     * AnimalBehavior nor ActorScript gets no turn at all.
     */
    private fun addTurn(list: MutableList<Command>, side: Int) {
        val actorScene = scene
        when (actorScene) {
            is AnimalBehavior -> list.add(actorScene.TurnAction(side))
            is ActorScript -> list.add(actorScene.TurnCommand(side))
        }
    }

    /**
     * -1 selects point mode; any other value is the navigation node index.
     */
    private val nodeIndex: Int
    /**
     * The absolute target in point mode; a zero vector in node mode.
     */
    private var dstPoint: Vector2

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setPrevSide(value: Int) {
        prevSide = value
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setWalkAfterRun(value: Boolean) {
        walkAfterRun = value
    }

    fun setStop(value: Boolean) {
        stop = value
    }
}
