package app.scene.base

/** The seated humans a dog can join. */
enum class HumanTarget { GRANDPA, GRANDMA }
