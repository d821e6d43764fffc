package yo.lib.mp.model.landscape.eggHunt

/** The egg hunt: its saved state (JSON text from EggHuntOptions) and whether it runs now. */
class EggHuntModel(val json: String?) {
    /**
     * Off until set. It does not depend on json.
     */
    var isEnabled = false
}
