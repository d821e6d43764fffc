package app.scene.grandpadog

import rs.lib.mp.spine.SpineObject

/** Setup of the village's prop skeletons. */
class SpineHelper {
    companion object {
        /** The first skin of the skeleton (the season's skin is set by the caller) in its setup pose. */
        fun prepare(o: SpineObject) {
            // Only the pose is reset; which skin is active is up to the caller.
            o.skeleton.setToSetupPose()
        }

        /** Loops "idle". */
        fun configure(o: SpineObject) {
            // Track 0, looping, so idle repeats until something else is set on that track.
            o.state.setAnimation(0, "idle", true)
        }
    }
}
