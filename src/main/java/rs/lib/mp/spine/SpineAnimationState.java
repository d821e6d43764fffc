package rs.lib.mp.spine;

import host.spine.AnimationData;
import host.spine.AnimationState;

/** The tracks of one skeleton; isNull before a skeleton is loaded. */
public class SpineAnimationState {
    /**
     * Package-visible so SpineObject can drive the host state directly. Null until a skeleton is
     * loaded.
     */
    final AnimationState state;

    SpineAnimationState(AnimationState state) { this.state = state; }

    public boolean isNull() { return state == null; }

    /** Never null: an unknown animation gives the null-object entry. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        SpineTrackEntry e = state == null ? null : SpineTrackEntry.of(this, state.setAnimation(track, name, loop));
        // SpineTrackEntry.of may give null. Callers get an entry either way, so chained calls need
        // no null check.
        return e != null ? e : new SpineTrackEntry(this, null);
    }

    /** Queues name after the track's last entry; it starts when that one ends, plus delay (s). */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        SpineTrackEntry e = state == null ? null : SpineTrackEntry.of(this, state.addAnimation(track, name, loop, delay));
        return e != null ? e : new SpineTrackEntry(this, null);
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mix) {
        return state == null ? new SpineTrackEntry(this, null) : SpineTrackEntry.of(this, state.setEmptyAnimation(track, mix));
    }

    /**
     * These track calls do nothing before a skeleton is loaded.
     */
    public void setEmptyAnimations(float mix) { if (state != null) state.setEmptyAnimations(mix); }
    public void clearTrack(int track) { if (state != null) state.clearTrack(track); }
    public void clearTracks() { if (state != null) state.clearTracks(); }
    /**
     * Null when no skeleton is loaded.
     */
    public SpineTrackEntry getCurrent(int track) { return state == null ? null : SpineTrackEntry.of(this, state.getCurrent(track)); }
    public boolean hasAnimation(String name) { return state != null && state.getData().getAnimations().containsKey(name); }

    /** Seconds; 0 for an unknown animation. */
    public float getAnimationDuration(String name) {
        AnimationData a = state == null ? null : state.getData().getAnimations().get(name);
        return a == null ? 0f : a.getDuration();
    }
}
