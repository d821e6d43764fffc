/*
 * Wraps a Spine bone so callers can read and set its local scale and read its world position and
 * world scale, passing each call straight to the bone.
 */
package rs.lib.mp.spine;

import host.spine.Bone;

public class SpineBone {
    private final Bone bone;

    SpineBone(Bone bone) { this.bone = bone; }

    public float getScaleX() { return bone.getScaleX(); }
    public void setScaleX(float s) { bone.setScaleX(s); }
    public float getScaleY() { return bone.getScaleY(); }
    public void setScaleY(float s) { bone.setScaleY(s); }
    /** World (vertical) scale, parents included. */
    public float getScale() { return bone.getWorldScaleY(); }
    public float getWorldX() { return bone.getWorldX(); }
    public float getWorldY() { return bone.getWorldY(); }
}
