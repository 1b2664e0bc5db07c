/*
 * Holds a running flag that any thread can change and read.
 */
package session

class SessionHost(@Volatile var running: Boolean) {
    fun isRunning() = running
}
