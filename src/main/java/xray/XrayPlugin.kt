/*
 * Each version request starts a new thread that runs TaskRunner kind 12 with the result.
 */
package xray

import android.content.Context
import app.task.TaskRunner
import results.ResultCallback

class XrayPlugin(val context: Context) {
    fun getVersion(result: ResultCallback) = Thread(TaskRunner(12, this, result)).start()
}
