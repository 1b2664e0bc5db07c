/*
 * SessionTest expects the posted update to run prepare first, then be stored in update, then
 * trigger onUpdated.
 */
package session

import android.os.Handler
import app.task.TaskRunner

class Session(val onUpdated: Runnable) {
    @Volatile var update: SessionUpdate? = null

    fun postUpdate(handler: Handler, update: SessionUpdate) = handler.post(TaskRunner(1, this, update))
}
