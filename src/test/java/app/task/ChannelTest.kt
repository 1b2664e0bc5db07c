/*
 * Checks three hand-offs: a script message reaching the messenger, a wrapped result waiting for
 * the main looper, and a shared flag limiting replies to one.
 */
package app.task

import android.os.Looper
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import results.ResultCallback
import webview.Registrar
import webview.ScriptApi
import webview.ScriptChannel

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    @Test
    fun postedMessageReachesDartSide() {
        var sent: Pair<String, String>? = null
        // A fake messenger that records the channel name and the message text and answers with an
        // empty JSON array.
        val registrar = Registrar { name, message, reply ->
            sent = name to String(message)
            reply("[]".toByteArray())
        }
        ScriptChannel("vpn", ScriptApi(registrar)).postMessage("hello")
        // postMessage only posts, so nothing is sent until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to "[\"vpn\",\"hello\"]", sent)
    }

    @Test
    fun wrappedSuccessReachesDelegateOnMainLooper() {
        val inner = Reply()
        ResultCallback(inner).success("ok")
        // An empty list before idling proves that success was posted rather than delivered
        // directly.
        assertEquals(listOf<Any?>(), inner.values)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ok"), inner.values)
    }

    @Test
    fun flagRepliesOnce() {
        val flag = Ref.BooleanRef()
        val reply = Reply()
        // Both runs share one BooleanRef, and only one reply, -1L, may result.
        repeat(2) { TaskRunner(11, flag, reply).run() }
        assertEquals(listOf(-1L), reply.values)
    }
}
