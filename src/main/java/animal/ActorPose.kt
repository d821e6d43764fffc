/*
 * The body poses an actor can take: standing, sitting, lying, or lying on its back.
 */
package animal

enum class ActorPose { STAND, SIT, LIE, LIE_BACK }
