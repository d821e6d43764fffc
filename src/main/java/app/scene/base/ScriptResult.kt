package app.scene.base

/** A script's answer to an activity request. */
enum class ScriptResult { ACCEPT, REJECT, PASS }
