// HOST stand-in for the Spine playback runtime: tracks of entries with set/add/empty, delays, mixes, time scale and
// reverse; listener events use Spine's event type order (0 start, 1 interrupt, 2 end, 3 dispose, 4 complete, 5 event)
// and are delivered at the end of update().
package host.spine

import kotlin.math.floor

class TrackEntry(val animation: AnimationData?, var loop: Boolean) {
    var trackTime = 0f
    /** Cycle length: complete fires each time trackTime passes a multiple of it (once when not looping). */
    var trackDuration = animation?.duration ?: 0f
    var timeScale = 1f
    var alpha = 1f
    var mixDuration = 0f
    var mixTime = 0f
    var reverse = false
    /** Time still to wait before this entry plays (after the previous entry's end when queued). */
    var delay = 0f
    /** For a queued entry behind a looping one: the previous entry's track time at which this one starts. */
    internal var startAt = Float.NaN
    var next: TrackEntry? = null
    var mixingFrom: TrackEntry? = null
    /** Current on its track (set when it starts, cleared when it ends). */
    var active = false
    var listener: ((type: Int, name: String) -> Unit)? = null
    val onComplete = ArrayList<() -> Unit>()
    /** The wrapper that hands this entry to callers. */
    var tag: Any? = null

    val isComplete get() = trackTime >= trackDuration

    /** The animation time shown at the current track time. */
    fun animationTime(): Float {
        val d = trackDuration
        if (d <= 0f) return 0f
        val t = if (loop) trackTime % d else minOf(trackTime, d)
        return if (reverse) d - t else t
    }
}

class AnimationState(val data: SkeletonData) {
    val tracks = ArrayList<TrackEntry?>()
    var defaultMix = 0f
    private val queue = ArrayList<() -> Unit>()

    fun getCurrent(i: Int) = tracks.getOrNull(i)

    private fun fire(e: TrackEntry, type: Int, name: String = "") {
        queue.add {
            e.listener?.invoke(type, name)
            if (type == 4) e.onComplete.forEach { it() }
        }
    }

    private fun end(e: TrackEntry) {
        e.mixingFrom?.let(::end)
        e.mixingFrom = null
        e.active = false
        fire(e, 2)
        fire(e, 3)
    }

    private fun disposeQueued(e: TrackEntry) {
        var n = e.next
        while (n != null) { fire(n, 3); n = n.next }
        e.next = null
    }

    private fun put(i: Int, e: TrackEntry, interrupt: Boolean) {
        while (tracks.size <= i) tracks.add(null)
        val old = tracks[i]
        tracks[i] = e
        e.active = true
        if (old != null) {
            old.active = false
            if (interrupt) { disposeQueued(old); fire(old, 1) }
            if (e.mixDuration > 0f) {
                old.mixingFrom?.let(::end)
                old.mixingFrom = null
                old.next = null
                e.mixingFrom = old
            } else end(old)
        }
        fire(e, 0)
    }

    fun setAnimation(i: Int, name: String, loop: Boolean): TrackEntry? {
        // An unknown name gives null in this stub, unlike Spine, which throws.
        val anim = data.animations[name] ?: return null
        return TrackEntry(anim, loop).also { it.mixDuration = defaultMix; put(i, it, true) }
    }

    fun setEmptyAnimation(i: Int, mix: Float): TrackEntry =
        TrackEntry(null, false).also { it.mixDuration = mix; put(i, it, true) }

    fun setEmptyAnimations(mix: Float) {
        for (i in tracks.indices) if (tracks[i] != null) setEmptyAnimation(i, mix)
    }

    /** Queues after the last entry of track i: it starts when that entry ends (its cycle ends, if looping) plus delay. */
    fun addAnimation(i: Int, name: String, loop: Boolean, delay: Float): TrackEntry? {
        // An unknown name gives null in this stub, unlike Spine, which throws.
        val anim = data.animations[name] ?: return null
        val e = TrackEntry(anim, loop).also { it.mixDuration = defaultMix; it.delay = delay }
        var last = getCurrent(i) ?: return e.also { put(i, it, false) }
        while (last.next != null) last = last.next!!
        val d = last.trackDuration
        // The start is not moved earlier by the mix duration; Spine subtracts it when delay is 0
        // or less.
        if (last.loop && d > 0f) e.startAt = d * (floor(last.trackTime / d) + 1) + delay
        else e.startAt = maxOf(d, last.trackTime) + delay // a finished entry held past its end: at once, as Spine
        last.next = e
        return e
    }

    fun clearTrack(i: Int) {
        val e = getCurrent(i) ?: return
        disposeQueued(e)
        end(e)
        tracks[i] = null
    }

    fun clearTracks() {
        for (i in tracks.indices) clearTrack(i)
    }

    fun update(dt: Float) {
        for (i in tracks.indices) {
            val e = tracks[i] ?: continue
            e.mixingFrom?.let {
                e.mixTime += dt
                if (e.mixTime >= e.mixDuration) { e.mixingFrom = null; end(it) }
            }
            var step = dt
            if (e.delay > 0f) {
                e.delay -= dt
                if (e.delay > 0f) continue
                step = -e.delay
                e.delay = 0f
            }
            advance(e, step * e.timeScale)
            val n = e.next ?: continue
            val at = if (n.startAt.isNaN()) e.trackDuration + n.delay else n.startAt
            if (e.trackTime >= at) {
                n.delay = 0f
                n.trackTime = if (e.timeScale > 0f) (e.trackTime - at) / e.timeScale * n.timeScale else 0f
                put(i, n, false)
            }
        }
        while (queue.isNotEmpty()) queue.removeAt(0)()
    }

    /** Moves the entry on by delta (track time) and queues the keyed events and completions it crossed, in time order. */
    private fun advance(e: TrackEntry, delta: Float) {
        val from = e.trackTime
        val to = from + delta
        e.trackTime = to
        val d = e.trackDuration
        if (delta <= 0f) return
        if (d <= 0f) {
            if (from <= 0f && !e.loop) fire(e, 4)
            return
        }
        val hits = ArrayList<Pair<Float, () -> Unit>>()
        val lastCycle = if (e.loop) floor(to / d).toInt() else 0
        for (c in floor(from / d).toInt()..lastCycle) {
            val base = c * d
            e.animation?.events?.forEach { k ->
                val t = base + if (e.reverse) d - k.time else k.time
                if (t >= from && t < to && t <= base + d) hits.add(t to { fire(e, 5, k.name) })
            }
            val end = base + d
            if (end > from && end <= to) hits.add(end to { fire(e, 4) })
        }
        hits.sortedBy { it.first }.forEach { it.second() }
    }
}
