/*
 * Sends bytes on a named channel; reply receives the answer bytes, or null.
 */
package messaging

fun interface MessageSender {
    fun send(channel: String, message: ByteArray, reply: (ByteArray?) -> Unit)
}
