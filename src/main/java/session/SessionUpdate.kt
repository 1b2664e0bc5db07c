/*
 * Carries what a session update needs: a prepare step, an optional host binding and a key.
 */
package session

class SessionBinding(val host: SessionHost)

class SessionUpdate(val prepare: Runnable, val binding: SessionBinding?, private val key: Any?) {
    fun key() = key
}
