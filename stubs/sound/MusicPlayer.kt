// HOST stand-in for the background music player (no audio here): keeps the volume the window sets.
package sound

class MusicPlayer {
    var volume = 1f

    companion object {
        val instance = MusicPlayer()
    }
}
