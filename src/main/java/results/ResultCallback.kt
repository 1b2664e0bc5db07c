/*
 * Moves results onto the main looper. success goes through TaskRunner kind 18, which ChannelTest
 * expects to reach delegate only once the looper runs, and error is forwarded to delegate there.
 */
package results

import android.os.Handler
import android.os.Looper
import app.task.TaskRunner

open class ResultCallback(val delegate: ResultCallback? = null) {
    private val main = Handler(Looper.getMainLooper())

    open fun success(value: Any?) {
        main.post(TaskRunner(18, this, value))
    }

    open fun error(code: String?, message: String?, details: Any?) {
        main.post { delegate!!.error(code, message, details) }
    }
}
