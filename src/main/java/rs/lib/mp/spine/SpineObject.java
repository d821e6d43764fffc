/*
 * Builds a displayable skeleton from loaded data and exposes its animation tracks, bone positions
 * and slot overrides. Until load runs, the state, skeleton and animation data wrappers hold null,
 * so calls through them do nothing or return zero values instead of failing. load replaces all
 * three together and applies the stored defaultMix, which setDefaultMix also pushes into a live
 * state. Listening to the ticker is tied to stage add and remove.
 */
package rs.lib.mp.spine;

import host.spine.AnimationState;
import host.spine.Bone;
import host.spine.Skeleton;
import host.spine.SkeletonData;
import host.spine.TrackEntry;
import java.util.HashMap;
import java.util.Map;
import math.Vector2;
import rs.core.event.EventDispatcher;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Texture;

/**
 * One Spine skeleton on the display tree. While playing and on stage it advances with the renderer's ticker:
 * onPreUpdate, tracks, pose of track 0, onPostUpdate.
 */
public class SpineObject extends DisplayObject {
    private final Renderer renderer;
    private final SpineManager spineManager;
    private SkeletonData data;
    private String zipPath;
    private Texture texture;
    private SpineAnimationState state = new SpineAnimationState(null);
    private SpineSkeleton skeleton = new SpineSkeleton(null);
    private SpineAnimationData stateData = new SpineAnimationData(null);
    private boolean playing;
    private boolean useCulling = true;
    private float defaultMix;
    private final EventDispatcher<SpineObject> onPreUpdate = new EventDispatcher<>();
    private final EventDispatcher<SpineObject> onPostUpdate = new EventDispatcher<>();
    /**
     * Ticks arrive in milliseconds and are divided by 1000 so update gets seconds; for example, 16
     * ms becomes 0.016. A paused object still receives ticks but ignores them.
     */
    private final EventListener<Long> tickListener = ms -> { if (playing) update(ms / 1000f); };

    public SpineObject(Renderer renderer, SpineManager spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
    }

    /** Shows data (read from zipPath) with a fresh state and setup pose. */
    public void load(SkeletonData data, String zipPath, Texture texture) {
        this.data = data;
        this.zipPath = zipPath;
        this.texture = texture;
        // A new state on each load drops any running tracks. The stored defaultMix is applied here
        // so a mix set before loading still takes effect.
        AnimationState s = new AnimationState(data);
        s.setDefaultMix(defaultMix);
        state = new SpineAnimationState(s);
        skeleton = new SpineSkeleton(new Skeleton(data));
        stateData = new SpineAnimationData(data);
    }

    public void copyFrom(SpineObject o) {
        // Copied first because load reads defaultMix when it builds the new state. The copy reuses
        // o's data and texture but gets its own state and skeleton.
        defaultMix = o.defaultMix;
        load(o.data, o.zipPath, o.texture);
    }

    /** Switches to another skeleton of the same zip. */
    public void setSkeleton(String skel) { load(spineManager.load(zipPath, skel), zipPath, texture); }

    public boolean isLoaded() { return data != null; }
    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public SpineAnimationData getStateData() { return stateData; }
    public Texture getTexture() { return texture; }
    public boolean getPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }
    public float getDefaultMix() { return defaultMix; }

    public void setDefaultMix(float mix) {
        defaultMix = mix;
        // Before load there is no state to update; the stored value is applied at the next load.
        if (state.state != null) state.state.setDefaultMix(mix);
    }

    public EventDispatcher<SpineObject> getOnPreUpdate() { return onPreUpdate; }
    public EventDispatcher<SpineObject> getOnPostUpdate() { return onPostUpdate; }

    public void update(float dt) {
        onPreUpdate.dispatch(this);
        // Without a loaded state only the two dispatchers fire.
        if (state.state != null) {
            state.state.update(dt);
            // NaN tells pose to use track 0's own animation time.
            pose(Float.NaN);
        }
        onPostUpdate.dispatch(this);
    }

    /** Poses the bones keyed by track 0's animation at time t (NaN: the entry's own time). */
    private void pose(float t) {
        // Only track 0 moves bones here; other tracks advance with the state. An empty track 0
        // leaves the current pose as it is.
        TrackEntry e = state.state.getCurrent(0);
        if (e != null) skeleton.skeleton.pose(e.getAnimation(), Float.isNaN(t) ? e.animationTime() : t);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) { return state.setAnimation(track, name, loop); }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        // A queued animation starts with no extra delay after the track's last entry.
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public Vector2 getBonePosition(String bone) {
        Bone b = skeleton.skeleton == null ? null : skeleton.skeleton.findBone(bone);
        // No skeleton or an unknown bone gives (0, 0), the same as a bone at the origin.
        return b == null ? new Vector2(0f, 0f) : new Vector2(b.getWorldX(), b.getWorldY());
    }

    /** The bone's position with track 0 posed at time t; the current pose is kept. */
    public Vector2 getBonePosition(String bone, float t) {
        // A skeleton exists only after load, which also sets the state, so pose below has a state
        // to read.
        if (skeleton.skeleton == null) return new Vector2(0f, 0f);
        Map<Bone, float[]> saved = new HashMap<>();
        // Every bone's local x and y are saved so the trial pose can be undone after the position
        // is read.
        for (Bone b : skeleton.skeleton.getBones()) saved.put(b, new float[]{b.getX(), b.getY()});
        pose(t);
        Vector2 v = getBonePosition(bone);
        // Puts each bone's x and y back to their saved values.
        saved.forEach((b, xy) -> { b.setX(xy[0]); b.setY(xy[1]); });
        return v;
    }

    public void setBonePosition(String bone, Vector2 v) {
        Bone b = skeleton.skeleton == null ? null : skeleton.skeleton.findBone(bone);
        if (b != null) { b.setX(v.getX()); b.setY(v.getY()); }
    }

    /** The box stored in the skeleton data (display coordinates, y down); mode is not used. */
    public Rectangle getBounds(int mode) {
        float[] b = data == null ? null : data.getBounds();
        // Data bounds are x, y, width, height with y up, so the y-down top is -(y + height). For
        // example, [-50, 0, 100, 200] becomes x -50, y -200, width 100, height 200. Missing data
        // or bounds gives an empty rectangle at the origin.
        return b == null ? new Rectangle(0f, 0f, 0f, 0f) : new Rectangle(b[0], -(b[1] + b[3]), b[2], b[3]);
    }

    /** An empty name clears the slot. */
    public void setAttachment(String slot, String name) {
        // A null value in the attachment map stands for a cleared slot.
        if (skeleton.skeleton != null) skeleton.skeleton.getAttachments().put(slot, name.isEmpty() ? null : name);
    }

    public void setAttachmentColor(String slot, int rgb) {
        if (skeleton.skeleton != null) skeleton.skeleton.getSlotColors().put(slot, rgb);
    }

    /** tf: 4 multipliers then 4 offsets. */
    public void setSlotColorTransform(String slot, float[] tf) {
        if (skeleton.skeleton != null) skeleton.skeleton.getSlotTransforms().put(slot, tf);
    }

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                     float x, float y, float mix, boolean discardSlot, SpineObject obj) {
        if (skeleton.skeleton != null) skeleton.skeleton.getAttached().put(slot, obj);
    }

    public void removeSkeletonFromSlot(String slot) {
        if (skeleton.skeleton != null) skeleton.skeleton.getAttached().remove(slot);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Listening starts only when the object joins a stage, so an object off stage never
        // advances, even while playing.
        renderer.getTicker().getOnTick().add(tickListener);
    }

    @Override
    protected void doStageRemoved() {
        // Undoes doStageAdded in reverse order, so ticks stop before the base class handles the
        // removal.
        renderer.getTicker().getOnTick().remove(tickListener);
        super.doStageRemoved();
    }
}
