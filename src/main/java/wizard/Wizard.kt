package wizard

/** Steps of an authoring wizard. */
class Wizard {
    /**
     * Directions of a wizard step; nothing in this class uses them.
     */
    enum class Step { NEXT, BACK }
}
