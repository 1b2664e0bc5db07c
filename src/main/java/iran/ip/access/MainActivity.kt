/*
 * Answers two method calls. App-list requests run on a single background-priority thread, and
 * version requests go to XrayPlugin. Every answer is wrapped in a ResultCallback, so it reaches
 * the caller's callback on the main looper.
 */
package iran.ip.access

import android.app.Activity
import android.os.Process
import app.task.TaskRunner
import executors.PriorityThreadFactory
import java.util.concurrent.Executors
import results.ResultCallback
import xray.XrayPlugin

class MainActivity : Activity() {
    private val executor = Executors.newSingleThreadExecutor(PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, null))
    /**
     * Created on the first version request, with the application context rather than the activity.
     */
    private val xray by lazy { XrayPlugin(applicationContext) }

    /**
     * One map per installed app, holding its package name and display label.
     */
    fun loadAppList() = packageManager.getInstalledApplications(0).map {
        mapOf("packageName" to it.packageName, "label" to it.loadLabel(packageManager).toString())
    }

    fun onMethodCall(method: String, flutterResult: ResultCallback) {
        val result = ResultCallback(flutterResult)
        when (method) {
            "getAppList" -> executor.execute(TaskRunner(13, this, result))
            "getXrayVersion" -> xray.getVersion(result)
        }
    }
}
