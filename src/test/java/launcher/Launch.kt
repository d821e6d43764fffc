package launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.window.MainWindow
import host.GameHost
import loopback.LoopbackServer
import main.MainFragment
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import platform.Threads
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import math.Vector2
import rs.lib.mp.ui.UiManager
import text.TextField
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.GeneralOptions

/**
 * The Android host's part and no more: with the loopback stand-in of the app's servers running,
 * builds the activity that the first argument names
 * (main, tv or an activity class of the manifest), runs the main looper and the GL thread for some
 * simulated seconds and prints what the screen shows: the Android views, then the GL stage.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        // JUnit passes a test no arguments, so its inputs come from system properties; main copies
        // its arguments into them.
        val name = System.getProperty("launch.activity", "main")
        val className = when (name) {
            "main" -> "yo.activity.MainActivity"
            "tv" -> "yo.tv.TvActivity"
            else -> name
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<out Activity>
        // Set before the activity is built, so that its resources and configuration follow the
        // given qualifiers.
        System.getProperty("launch.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        // Started before the activity, so that requests made while it is set up already reach the
        // loopback server.
        val server = LoopbackServer().start()
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // setup() takes the activity through create, start and resume before any simulated time
        // passes.
        val controller = Robolectric.buildActivity(type, intent).setup()
        val seconds = System.getProperty("launch.seconds", "5").toLong()
        runFor(seconds)
        val activity = controller.get()
        println("== ${activity.javaClass.name}: Android views")
        printView(activity.window.decorView, "")
        UiManager.getInstance()?.getStage()?.let {
            println("== GL stage")
            printDob(it, "")
        }
        // The lifecycle is taken down first, so the activity no longer talks to the server when it
        // stops.
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun printDob(dob: DisplayObject, indent: String) {
        val text = (dob as? TextField)?.getText()?.let { " text=\"$it\"" } ?: ""
        val shown = if (dob.isVisible()) "" else " hidden"
        println("$indent${dob.javaClass.simpleName} \"${dob.name}\" (${dob.x}, ${dob.y}) ${dob.width}x${dob.height}$shown$text")
        if (dob is Container) {
            for (child in dob.getChildren()) {
                printDob(child, "$indent  ")
            }
        }
    }

    private fun printView(view: View, indent: String) {
        // getResourceEntryName throws for an id that is not a resource, such as a generated one;
        // such views print without a name.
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

/**
 * Runs the main looper, the worker and the GL thread for some simulated seconds, one 16 ms frame
 * at a time, so that the GL thread renders every frame of the time.
 */
fun runFor(seconds: Long) {
    val main = shadowOf(Looper.getMainLooper())
    // Integer division: 5 s gives 5000 / 16 = 312 frames, 4.992 s of simulated time.
    for (i in 0 until seconds * 1000 / 16) {
        // Moves the simulated clock on by one frame and runs the main tasks due by then.
        main.idleFor(Duration.ofMillis(16))
        // The worker is idled every frame so that what it posts back reaches the main looper in
        // the same frame; the worker must have a looper.
        shadowOf(Threads.getWorkerThread().looper!!).idle()
        // There is no GL thread until a renderer makes one, so it is skipped while null.
        Threads.getGlThread()?.looper?.let { shadowOf(it).idle() }
        // Runs what the worker and the GL thread posted to the main looper during this frame.
        main.idle()
    }
}

fun main(args: Array<String>) {
    System.setProperty("launch.activity", args.getOrElse(0) { "main" })
    args.getOrNull(1)?.let { System.setProperty("launch.seconds", it) }
    args.getOrNull(2)?.let { System.setProperty("launch.qualifiers", it) }
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the test passed, so scripts can check it.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Starts MainActivity as a user would once a landscape was chosen, and runs it for 10 s. */
fun startMain(): ActivityController<MainActivity> {
    GeneralOptions.setLandscapeChosen(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { runFor(10) }
}

/** The window that MainActivity's fragment made. */
val ActivityController<MainActivity>.window: MainWindow
    get() = (get().supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment).window

/** Runs [f] on the renderer's GL thread and returns its result (or throws its error). */
fun <T> Renderer.onGl(seconds: Long, f: () -> T): T {
    // Written on the GL thread and read only after the latch opens, which makes the write visible
    // here.
    var r: Result<T>? = null
    val done = CountDownLatch(1)
    getThreadController().post { r = runCatching(f); done.countDown() }
    // Fails with IllegalStateException when the GL thread does not run the block within the given
    // seconds.
    check(done.await(seconds, TimeUnit.SECONDS)) { "GL thread stuck" }
    // An exception thrown by [f] on the GL thread is thrown again here, on the caller's thread.
    return r!!.getOrThrow()
}

/** A finger down and up in the middle of [dob], delivered on the GL thread, then a second of the app's time. */
fun GameHost.tap(dob: DisplayObject) {
    threadController.post {
        // Computed on the GL thread when the event runs, so it uses the object's layout at that
        // moment.
        val p = dob.localToGlobal(Vector2(dob.width / 2, dob.height / 2))
        // Down and up go out in one posted block, so no frame runs between them.
        stage.dispatchMotionEvent(RsMotionEvent(0, p.x, p.y, 0))
        stage.dispatchMotionEvent(RsMotionEvent(1, p.x, p.y, 0))
    }
    // Lets the posted block run and the app react to the tap.
    runFor(1)
}
