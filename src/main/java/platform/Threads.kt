package platform

import android.os.HandlerThread
import android.os.Looper
import rs.core.thread.ThreadController

/** The program's thread controllers: main (UI looper), one serial worker, and the GL thread. */
object Threads {
    private var main: ThreadController? = null
    private var worker: ThreadController? = null
    private var gl: ThreadController? = null

    fun getMainThread(): ThreadController {
        val looper = Looper.getMainLooper()
        // Made anew when the main looper is no longer the cached controller's.
        return main?.takeIf { it.looper === looper } ?: ThreadController("main", looper).also { main = it }
    }

    /** The serial worker; made anew when the host has quit its looper. */
    fun getWorkerThread(): ThreadController = worker?.takeIf { it.looper!!.thread.isAlive }
        ?: ThreadController("worker", HandlerThread("worker").apply { start() }.looper).also { worker = it }

    fun getGlThread(): ThreadController? = gl

    fun setGlThread(c: ThreadController?) {
        gl = c
    }

    /** value in the given String.format pattern, e.g. "%.2f", with the root locale's digits. */
    fun formatFloat(value: Float, pattern: String): String = String.format(java.util.Locale.ROOT, pattern, value)

    /** The caller's controller, or null when the caller is on none of them. */
    fun currentThread(): ThreadController? {
        val looper = Looper.myLooper()
        return when {
            // GL is checked first, because its controller has no looper to compare.
            gl?.isCurrentThread() == true -> gl
            looper != null && looper === Looper.getMainLooper() -> getMainThread()
            looper != null && looper === worker?.looper -> worker
            else -> null
        }
    }
}
