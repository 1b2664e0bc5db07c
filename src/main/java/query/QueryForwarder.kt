/*
 * Relays a raw DNS query to one upstream server over a chosen network and accepts only answers
 * whose question name is on an allow list. server is volatile so it can be repointed, as
 * SocketServerTest does.
 */
package query

import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

object QueryForwarder {
    @Volatile var server = InetSocketAddress("1.1.1.1", 53)

    private fun questionName(message: ByteArray): String? {
        val labels = ArrayList<String>()
        // The question starts after the 12-byte header. Each label is a length byte followed by
        // that many ASCII bytes, and a zero byte ends the name; for vpn.example.test the bytes run
        // 3 vpn 7 example 4 test 0.
        var i = 12
        while (i < message.size) {
            val length = message[i].toInt() and 0xff
            if (length == 0) return labels.joinToString(".").lowercase()
            // A length over 63, which also covers compression pointers, or a label running past
            // the end gives null.
            if (length > 63 || i + 1 + length > message.size) return null
            labels.add(String(message, i + 1, length, Charsets.US_ASCII))
            i += 1 + length
        }
        return null
    }

    /**
     * An exact, whole-name match against the lowercased name, so list entries must be lowercase
     * and subdomains never match.
     */
    fun isAllowed(query: ByteArray, allowedNames: Set<String>) = questionName(query)?.let(allowedNames::contains) == true

    fun forward(network: Network, query: ByteArray, allowedNames: Set<String>): ByteArray = DatagramSocket().use { socket ->
        network.bindSocket(socket)
        // receive throws SocketTimeoutException after two seconds without an answer, and a
        // datagram over 4096 bytes loses its excess.
        socket.soTimeout = 2000
        socket.send(DatagramPacket(query, query.size, server))
        val packet = DatagramPacket(ByteArray(4096), 4096)
        socket.receive(packet)
        // Checks the question echoed in the answer, so a reply for another name fails with
        // IllegalArgumentException.
        packet.data.copyOf(packet.length).also { require(isAllowed(it, allowedNames)) }
    }
}
