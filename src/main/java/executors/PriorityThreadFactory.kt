/*
 * Makes threads whose task is wrapped in TaskRunner kind 7; CoreTest expects each thread to run at
 * priority under threadPolicy.
 */
package executors

import android.os.StrictMode
import app.task.TaskRunner
import java.util.concurrent.ThreadFactory

class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(task: Runnable) = Thread(TaskRunner(7, this, task))
}
