/*
 * Forwards each answer unchanged to the ReplyHandler it wraps.
 */
package webview

import callbacks.ReplyHandler

class ReplyAdapter(private val reply: ReplyHandler, val kind: Int) {
    fun reply(answer: Any?) = reply.reply(answer)
}
