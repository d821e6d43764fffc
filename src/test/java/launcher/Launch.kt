package launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Android host's part and no more: builds the activity that the first argument names
 * (main, tv or an activity class of the manifest), runs the main looper for some simulated
 * seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        val name = System.getProperty("launch.activity", "main")
        val className = when (name) {
            "main" -> "yo.activity.MainActivity"
            "tv" -> "yo.tv.TvActivity"
            else -> name
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<out Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        val controller = Robolectric.buildActivity(type, intent).setup()
        val seconds = System.getProperty("launch.seconds", "5").toLong()
        for (i in 0 until seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val activity = controller.get()
        println("== ${activity.javaClass.name}: Android views")
        printView(activity.window.decorView, "")
        controller.pause().stop().destroy()
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " text=\"$it\"" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " hidden"
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}$shown$text")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                printView(view.getChildAt(i), "$indent  ")
            }
        }
    }
}

fun main(args: Array<String>) {
    System.setProperty("launch.activity", args.getOrElse(0) { "main" })
    args.getOrNull(1)?.let { System.setProperty("launch.seconds", it) }
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
