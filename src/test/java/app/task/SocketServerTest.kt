/*
 * Feeds fake peers straight into SocketServer.accept and checks the replies to DNS and
 * descriptor-protect requests, with a local dnsmasq answering as the upstream server. JUnit makes
 * a fresh instance for each test, so server, protected, allow and readyLatch start over every
 * time.
 */
package app.task

import android.net.ConnectivityManager
import android.net.Credentials
import android.net.LocalSocket
import android.os.ParcelFileDescriptor
import android.os.Process.myUid
import bridge.SocketServer
import java.io.*
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers.getField
import query.QueryForwarder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SocketServerTest.FdShadow::class])
class SocketServerTest {
    /**
     * Reads the real descriptor number out of the wrapped FileDescriptor, so the protector
     * receives numbers of actual open files.
     */
    @Implements(ParcelFileDescriptor::class)
    class FdShadow : ShadowParcelFileDescriptor() {
        @RealObject lateinit var real: ParcelFileDescriptor

        @Implementation
        override fun getFd(): Int = getField(getField<FileDescriptor>(real, "mFd"), "fd")
    }

    /**
     * A local socket with a fixed request, captured output, a chosen peer uid and given ancillary
     * descriptors. Its timeout and close do nothing, so the handler runs to the end.
     */
    class Peer(request: ByteArray, private val fds: Array<FileDescriptor>?, private val uid: Int = myUid()) : LocalSocket() {
        private val input = ByteArrayInputStream(request)
        val output = ByteArrayOutputStream()

        override fun getInputStream() = input
        override fun getOutputStream() = output
        /**
         * Process id 1, with uid as both the user and the group.
         */
        override fun getPeerCredentials() = Credentials(1, uid, uid)
        override fun getAncillaryFileDescriptors() = fds
        override fun setSoTimeout(timeout: Int) {}
        override fun close() {}
    }

    /**
     * Collects every descriptor handed to the protector, whatever it answers.
     */
    private val protected = ArrayList<Int>()
    private var allow = true
    private val server = SocketServer(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!,
        { protected.add(it); allow }, setOf("vpn.example.test"))

    init {
        QueryForwarder.server = InetSocketAddress("127.0.0.1", 5354)
    }

    private fun serve(peer: Peer): ByteArray {
        // Waits for the handler thread, so the output is complete.
        server.accept(peer).join()
        assertFalse(peer in server.clients)
        return peer.output.toByteArray()
    }

    /**
     * A protect request is the single byte 72, carrying descriptors for /dev/null.
     */
    private fun protect(descriptors: Int, uid: Int = myUid()) = serve(Peer(byteArrayOf(72), Array(descriptors) { FileInputStream("/dev/null").fd }, uid))

    private fun resolve(name: String): ByteArray {
        val query = ByteArrayOutputStream()
        // A 12-byte DNS header comes first, then each label as its length followed by its bytes.
        query.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { query.write(it.length); query.write(it.toByteArray()) }
        // The terminating zero, then the type and class fields.
        query.write(byteArrayOf(0, 0, 1, 0, 1))
        // The frame is byte 68 and a two-byte length, then the query. For vpn.example.test the
        // query is 12 + 16 + 5 = 34 bytes, so the prefix is 68, 0, 34; only queries under 256
        // bytes fit this prefix.
        return serve(Peer(byteArrayOf(68, 0, query.size().toByte()) + query.toByteArray(), null))
    }

    @Test
    fun allowedNameGetsDnsAnswerFramedByLength() {
        val answer = resolve("vpn.example.test")
        // The answer starts with its own length as a big-endian short.
        assertEquals(answer.size - 2, ByteBuffer.wrap(answer).short.toInt())
        // The last four bytes are the address dnsmasq is told to give for this name.
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), answer.copyOfRange(answer.size - 4, answer.size))
    }

    @Test
    fun protectRequestWithOneDescriptorIsAllowedAndReleasesLatch() {
        assertArrayEquals(byteArrayOf(1), protect(1))
        // Exactly one real descriptor reached the protector.
        assertEquals(1, protected.count { it >= 0 })
        // A granted protect request releases the latch.
        assertEquals(0L, server.readyLatch.count)
    }

    @Test
    fun refusedRequestsGetNothingOrZero() {
        // A name outside the allow list gets no reply bytes.
        assertArrayEquals(byteArrayOf(), resolve("other.example.test"))
        // A request carrying two descriptors is refused with 0.
        assertArrayEquals(byteArrayOf(0), protect(2))
        allow = false
        // A refusal from the protector also gives 0.
        assertArrayEquals(byteArrayOf(0), protect(1))
        // A peer with another uid gets nothing.
        assertArrayEquals(byteArrayOf(), protect(1, myUid() + 1))
        // No protect request was granted in this test, so the latch still holds.
        assertEquals(1L, server.readyLatch.count)
    }

    companion object {
        private lateinit var dnsmasq: java.lang.Process

        @BeforeClass @JvmStatic
        fun startDnsmasq() {
            dnsmasq = ProcessBuilder(("/usr/sbin/dnsmasq -k --no-resolv --no-hosts --listen-address=127.0.0.1 --bind-interfaces --port=5354" +
                " --address=/vpn.example.test/192.0.2.7 --user=root").split(" ")).start()
            // Gives dnsmasq time to bind before the first query.
            Thread.sleep(500)
        }

        @AfterClass @JvmStatic
        fun stopDnsmasq() = dnsmasq.destroy()
    }
}
