/*
 * Carries messages from page scripts to the host: postMessage moves each message to the main
 * looper through TaskRunner kind 10. ChannelTest expects the channel name and the message to be
 * sent as a JSON array through Registrar's messenger.
 */
package webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.task.TaskRunner
import messaging.MessageSender
import org.json.JSONArray
import org.json.JSONTokener

class ScriptApi(val registrar: Registrar)

class Registrar(val messenger: MessageSender) {
    fun codec() = this

    /**
     * Throws ClassCastException unless message is a List. ScriptChannel items become their names,
     * which is how ChannelTest sees ["vpn","hello"].
     */
    fun encode(message: Any?) = JSONArray((message as List<*>).map { if (it is ScriptChannel) it.name else it }).toString().toByteArray()

    /**
     * Null bytes give null; otherwise the first JSON value in the text is parsed.
     */
    fun decode(bytes: ByteArray?) = bytes?.let { JSONTokener(String(it)).nextValue() }
}

class ScriptChannel(val name: String, val api: ScriptApi) {
    @JavascriptInterface
    fun postMessage(message: String) {
        // Script calls arrive on a WebView thread, not on the main one.
        Handler(Looper.getMainLooper()).post(TaskRunner(10, this, message))
    }
}
