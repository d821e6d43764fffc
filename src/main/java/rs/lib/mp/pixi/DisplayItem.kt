package rs.lib.mp.pixi

/** An entry of a panel's item list: a display object and its layout priority. */
class DisplayItem(val dob: DisplayObject) {
    /**
     * The priority defaults to 0 and is set only through setPriority.
     */
    var priority = 0
        private set

    fun setPriority(value: Int) {
        priority = value
    }
}
