/*
 * Shared setup and waiting helpers for the Robolectric model tests. setUp installs the application
 * context and the billing factory before any model use. run starts a task, then drives the main
 * looper through waitFor until the task reports it has finished.
 */
package yo.lib.mp.model

import android.os.Looper
import appcore.ContextHolder
import host.AndroidBillingServiceFactory
import json.JsonUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task

/** Test setup: the app context, the billing stand-in, and a wait that runs the main looper. */
object ModelTests {
    fun setUp() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        YoModel.setBillingServiceFactory(AndroidBillingServiceFactory())
    }

    fun json(text: String) = checkNotNull(JsonUtils.parse(text))

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            // Idling the shadowed main looper runs the callbacks posted to it so far, which a task
            // may need in order to make progress.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun run(task: Task): Task {
        task.start()
        waitFor { task.isFinished }
        return task
    }
}
