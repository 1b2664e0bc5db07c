/*
 * Tracks the handles it created and caches their options in a map shared by all instances.
 * reinitialize and deleteApp run TaskRunner kinds 3 and 4 on one background thread, in submission
 * order, and report through a Task. CoreTest expects reinitialize to delete every handle and empty
 * the cache, and deleting an unknown name to fail with IllegalStateException.
 */
package plugins

import app.task.TaskRunner
import apps.AppHandle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class CorePlugin {
    private val apps = ArrayList<AppHandle>()
    private val executor = Executors.newSingleThreadExecutor()

    fun initializeApp(name: String, options: Map<String, Any?>) = synchronized(apps) {
        apps.add(AppHandle.create(name))
        cache[name] = options
    }

    fun reset() = synchronized(apps) {
        // A handle already deleted elsewhere makes delete throw; these failures are ignored so
        // that the remaining handles still get deleted.
        apps.forEach { runCatching { it.delete() } }
        apps.clear()
    }

    fun reinitialize() = submit(3, this)

    fun deleteApp(name: String) = submit(4, name)

    private fun submit(kind: Int, target: Any): Task<Any?> {
        val completion = TaskCompletionSource<Any?>()
        executor.execute(TaskRunner(kind, target, completion))
        return completion.task
    }

    companion object {
        val cache = ConcurrentHashMap<String, Map<String, Any?>>()
    }
}
