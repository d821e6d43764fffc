package rs.lib.mp.spine;

import host.spine.AnimationData;
import host.spine.SkeletonData;

/** Animation data shared by the skeleton's states: keyed events can be added in code. */
public class SpineAnimationData {
    private final SkeletonData data;

    SpineAnimationData(SkeletonData data) { this.data = data; }

    /** Adds an event named name at frame/30 s of animation anim; it fires as type 5 when playback crosses it. */
    public void addEvent(String anim, int frame, String name) {
        AnimationData a = data == null ? null : data.getAnimations().get(anim);
        // Frames run at 30 per second, so frame 45 lands at 1.5 s. An unknown animation or missing
        // data is ignored.
        if (a != null) a.addEvent(frame / 30f, name);
    }
}
