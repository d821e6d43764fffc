package rs.lib.mp.spine;

import host.spine.TrackEntry;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** One animation entry on a track; the null object (isNull) stands for an animation the skeleton lacks. */
public class SpineTrackEntry {
    private final SpineAnimationState state;
    private final TrackEntry entry;

    SpineTrackEntry(SpineAnimationState state, TrackEntry entry) {
        this.state = state;
        this.entry = entry;
    }

    static SpineTrackEntry of(SpineAnimationState state, TrackEntry e) {
        if (e == null) return null;
        // Caches the wrapper in the entry's tag, so every lookup of one entry gives the same
        // SpineTrackEntry. A tag of any other type is overwritten.
        if (!(e.getTag() instanceof SpineTrackEntry)) e.setTag(new SpineTrackEntry(state, e));
        return (SpineTrackEntry) e.getTag();
    }

    public boolean isNull() { return entry == null; }
    /** Current on its track and not ended. */
    public boolean isPlaying() { return entry != null && entry.getActive(); }
    /**
     * A null entry reports complete. Its getters return 0 or null and its setters do nothing.
     */
    public boolean isComplete() { return entry == null || entry.isComplete(); }
    public String getAnimationName() { return entry == null || entry.getAnimation() == null ? null : entry.getAnimation().getName(); }
    public float getTrackTime() { return entry == null ? 0f : entry.getTrackTime(); }
    public void setTrackTime(float t) { if (entry != null) entry.setTrackTime(t); }
    public float getTrackDuration() { return entry == null ? 0f : entry.getTrackDuration(); }
    public void setTrackDuration(float d) { if (entry != null) entry.setTrackDuration(d); }
    public float getTimeScale() { return entry == null ? 0f : entry.getTimeScale(); }
    public void setTimeScale(float s) { if (entry != null) entry.setTimeScale(s); }
    public float getAlpha() { return entry == null ? 0f : entry.getAlpha(); }
    public void setAlpha(float a) { if (entry != null) entry.setAlpha(a); }
    public void setLoop(boolean loop) { if (entry != null) entry.setLoop(loop); }
    public void setMixDuration(float mix) { if (entry != null) entry.setMixDuration(mix); }
    public void setReverse(boolean reverse) { if (entry != null) entry.setReverse(reverse); }

    /** Freezes the entry at its current time (time scale 0), for scrubbing by setTrackTime. */
    public void stop() { setTimeScale(0f); }

    /** l(state, type, entry, eventName): type 0 start, 1 interrupt, 2 end, 3 dispose, 4 complete, 5 event. */
    public void setListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> l) {
        // The listener gets this wrapper and its state, so it sees the same objects that of()
        // hands out. On a null entry l is never called.
        if (entry != null) entry.setListener((type, name) -> l.invoke(state, type, this, name));
    }

    public void removeListener() { if (entry != null) entry.setListener(null); }

    /** Runs f after the complete event (each cycle when looping). */
    public void runOnComplete(Function0<Unit> f) { if (entry != null) entry.getOnComplete().add(f); }
}
