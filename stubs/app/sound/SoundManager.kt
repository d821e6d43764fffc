// HOST stand-in for the platform sound player (no audio here): makes Sound objects and logs what would play.
package app.sound

import rs.core.log

class SoundManager {
    fun createSound(path: String) = Sound(path, this)

    fun play(s: Sound) = log("sound ${s.name} pan=${s.pan} volume=${s.volume} loops=${s.loops}")
}
