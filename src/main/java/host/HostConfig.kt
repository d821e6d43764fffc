/*
 * A process-wide TV-mode flag that reads false until set.
 */
package host

object HostConfig {
    private var tvMode = false

    fun setTvMode(value: Boolean) {
        tvMode = value
    }

    fun isTvMode() = tvMode
}
