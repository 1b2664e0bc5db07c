/*
 * Accepts local-socket clients on a background loop and serves each one on its own thread through
 * TaskRunner kind 16, which reaches the connectivity manager, descriptor protector and allowed
 * names through this object. SocketServerTest expects answers only for peers with the same uid,
 * and a released readyLatch after the first granted protect request.
 */
package bridge

import android.net.ConnectivityManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import app.task.TaskRunner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class SocketServer(val connectivity: ConnectivityManager, val protector: (Int) -> Boolean, val allowedNames: Set<String>) {
    @Volatile var closed = false
    val readyLatch = CountDownLatch(1)
    val clients: MutableSet<LocalSocket> = ConcurrentHashMap.newKeySet()
    private var server: LocalServerSocket? = null

    fun listen(name: String) {
        val server = LocalServerSocket(name).also { this.server = it }
        // The loop ends when close() closes the server socket: accept throws, and runCatching
        // swallows the exception.
        Thread { runCatching { while (!closed) accept(server.accept()) } }.start()
    }

    fun accept(socket: LocalSocket) = Thread(TaskRunner(16, this, socket)).also {
        // The socket is registered before its thread starts, and the tests expect it to be gone
        // from clients once that thread finishes.
        clients.add(socket)
        it.start()
    }

    fun close() {
        closed = true
        server?.close()
    }
}
