package village

import app.scene.base.ActionContext
import app.spine.SpineActor

/**
 * Two actors' scripts played together: the routine is their group (barriers wait for both), fills a side's queue
 * (fillA/fillB) whenever it runs empty, and ends (onFinish) once both sides' scripts have ended. Sides given to the
 * constructor start at once (NOW) or on join; otherwise a side joins by join(script), and the side that has not joined
 * is taken, once its actor has entered an activity, from what that actor runs.
 */
abstract class VillageRoutine private constructor(private val aActor: SpineActor, private val bActor: SpineActor, sides: Pair<ActionContext, ActionContext>?) {
    /**
     * NOW starts the routine in the constructor. With ON_JOIN, a later join starts it, since both
     * sides are already known.
     */
    enum class StartNow { NOW, ON_JOIN }

    private var sideA: ActionContext? = sides?.first
    private var sideB: ActionContext? = sides?.second
    private var started = false
    var finished = false
        private set

    /**
     * a and b throw until their side is known, that is, until the routine has started.
     */
    val a: ActionContext
        get() = checkNotNull(sideA)
    val b: ActionContext
        get() = checkNotNull(sideB)

    constructor(a: ActionContext, b: ActionContext, startNow: StartNow) : this(a.actor, b.actor, Pair(a, b)) {
        if (startNow == StartNow.NOW) start()
    }

    constructor(aActor: SpineActor, bActor: SpineActor) : this(aActor, bActor, null)

    open fun onStart() {}

    open fun onFinish() {}

    abstract fun fillA(s: ActionContext)

    abstract fun fillB(s: ActionContext)

    /** s (a script of actor A or B) becomes that side; the routine starts once both sides are known. */
    fun join(s: ActionContext) {
        // Sides are matched by actor identity. A script of any actor other than A becomes side B.
        if (s.actor === aActor) sideA = s else sideB = s
        // Until both sides are found, every update of s retries. The retries stop once the routine
        // has started.
        if (!tryStart()) s.onUpdate { if (!started) tryStart() }
    }

    private fun tryStart(): Boolean {
        if (started) return true
        if (sideA == null) sideA = joinedScript(aActor)
        if (sideB == null) sideB = joinedScript(bActor)
        if (sideA == null || sideB == null) return false
        start()
        return true
    }

    private fun start() {
        started = true
        // A shared group makes barriers wait for both sides.
        val group = listOf(a, b)
        for (s in group) {
            s.setGroup(group)
            // A side is refilled each time its queue runs dry while it runs. Refilling stops once
            // the routine has finished.
            s.onUpdate { if (s.isRunning && s.commandQueue.isEmpty() && !finished) fill(s) }
            // onFinish runs once, after both scripts stop. The finished flag stops the second side
            // from ending it again.
            s.onFinish { if (!finished && !a.isRunning && !b.isRunning) end() }
        }
        onStart()
    }

    private fun fill(s: ActionContext) = if (s === sideA) fillA(s) else fillB(s)

    private fun end() {
        finished = true
        onFinish()
    }

    companion object {
        /** The innermost script actor runs, once the actor has entered an activity. */
        fun joinedScript(actor: SpineActor): ActionContext? {
            if (actor.activity == null) return null
            var s = actor.getScript() as? ActionContext ?: return null
            // The loop descends through running ActionContext children and returns the deepest
            // one.
            while (true) s = (s.currentChild as? ActionContext)?.takeIf { it.isRunning } ?: return s
        }
    }
}

/** Patty-cake turns: grandpa (side A) and grandma (side B). */
abstract class PattyCakeBase(a: SpineActor, b: SpineActor) : VillageRoutine(a, b) {
    abstract fun onBegin()

    abstract fun onGrandpaTurn(s: ActionContext)

    abstract fun onGrandmaTurn(s: ActionContext)

    fun grandpaScene() = a

    fun grandmaScene() = b

    override fun onStart() = onBegin()

    override fun fillA(s: ActionContext) = onGrandpaTurn(s)

    override fun fillB(s: ActionContext) = onGrandmaTurn(s)
}
