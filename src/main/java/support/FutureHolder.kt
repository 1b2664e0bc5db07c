/*
 * submit returns future at once while TaskRunner kind 8 runs the callable on executor; CoreTest
 * expects the callable's result or exception to complete the future.
 */
package support

import app.task.TaskRunner
import executors.TaskFuture
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Future

class FutureHolder {
    val future = TaskFuture()

    fun submit(executor: Executor, callable: Callable<*>): Future<Any?> {
        executor.execute(TaskRunner(8, callable, this))
        return future
    }
}
