/*
 * A test callback that records results directly, plus a polling helper that keeps the main looper
 * moving while it waits.
 */
package app.task

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import results.ResultCallback

class Reply : ResultCallback() {
    val values = ArrayList<Any?>()

    override fun success(value: Any?) {
        // Records at once instead of posting, so tests see the value as soon as it is passed in.
        values.add(value)
    }

    fun await(): Any? {
        waitFor { values.isNotEmpty() }
        return values[0]
    }
}

fun waitFor(done: () -> Boolean) {
    // 400 rounds with 25 ms sleeps give up after about 10 seconds.
    repeat(400) {
        // Posted work runs only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}
