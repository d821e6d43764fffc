/*
 * A task that finishes as soon as it starts; its ad property is always null, whatever handle the
 * constructor gets.
 */
package yo.app.view.ads

import openad.OpenAdHandle
import rs.core.task.Task
import rs.core.task.TaskEvent

class AppOpenAdTask(ad: OpenAdHandle): Task() {
    val ad: OpenAdHandle? = null

    init {
        setName("AppOpenAdTask")
    }

    override fun doStart() {
        done()
    }

    override fun doFinish(e: TaskEvent) {
    }
}
