/*
 * activate records a session as pending and under its update key while holding the registry's
 * lock, then posts TaskRunner kind 2. SessionTest expects that task to move pending sessions into
 * active, notify the new session and then earlier ones, and keep a key only while its bound host
 * runs.
 */
package session

import android.os.Handler
import app.task.TaskRunner

class SessionRegistry(private val handler: Handler) {
    val pending = HashSet<Session>()
    val active = HashSet<Session>()
    val byKey = HashMap<Any?, Session>()

    /**
     * Runs on the caller's thread, not on the handler.
     */
    fun notifyChanged(session: Session) = session.onUpdated.run()

    fun activate(session: Session) {
        synchronized(this) {
            pending.add(session)
            // With no update the key is null, which HashMap accepts.
            byKey[session.update?.key()] = session
        }
        handler.post(TaskRunner(2, this, session))
    }
}
