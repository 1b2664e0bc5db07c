/*
 * Sends a message on one named channel: the codec turns it into bytes, and the answer bytes are
 * decoded before they reach the ReplyAdapter.
 */
package channel

import messaging.MessageSender
import webview.Registrar
import webview.ReplyAdapter

class MessageChannel(
    private val messenger: MessageSender,
    private val name: String,
    private val codec: Registrar,
    taskQueue: Any?,
    flags: Int,
) {
    fun send(message: Any?, reply: ReplyAdapter) = messenger.send(name, codec.encode(message)) { reply.reply(codec.decode(it)) }
}
