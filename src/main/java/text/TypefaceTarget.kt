/*
 * Applies a typeface to the view. deliver posts it through TaskRunner kind 0, so the view changes
 * only when the handler runs.
 */
package text

import android.graphics.Typeface
import android.os.Handler
import android.widget.TextView
import app.task.TaskRunner

class TypefaceTarget(private val view: TextView) {
    fun onTypefaceLoaded(typeface: Typeface) {
        view.typeface = typeface
    }

    fun deliver(handler: Handler, typeface: Typeface) = handler.post(TaskRunner(0, this, typeface))
}
