/*
 * Wraps a host Spine skeleton so that a null skeleton makes every call a no-op: setters do
 * nothing, hasSlot gives false and findBone gives null.
 */
package rs.lib.mp.spine;

import host.spine.Bone;
import host.spine.Skeleton;

public class SpineSkeleton {
    final Skeleton skeleton;

    SpineSkeleton(Skeleton skeleton) { this.skeleton = skeleton; }

    public void setSkin(String name) { if (skeleton != null) skeleton.setSkin(name); }
    public void setToSetupPose() { if (skeleton != null) skeleton.setToSetupPose(); }
    public boolean hasSlot(String name) { return skeleton != null && skeleton.hasSlot(name); }

    public SpineBone findBone(String name) {
        Bone b = skeleton == null ? null : skeleton.findBone(name);
        // Each call builds a new SpineBone, even for the same bone.
        return b == null ? null : new SpineBone(b);
    }
}
