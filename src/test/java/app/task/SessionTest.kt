/*
 * Checks that posted work waits for the main looper: typeface delivery, session updates, registry
 * activation and the end of a view transition.
 */
package app.task

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.*
import text.TypefaceTarget

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val handler = Handler(Looper.getMainLooper())
    private val log = ArrayList<String>()
    private val registry = SessionRegistry(handler)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun typefaceReachesViewOnHandlerThread() {
        val view = TextView(RuntimeEnvironment.getApplication())
        TypefaceTarget(view).deliver(handler, Typeface.MONOSPACE)
        // Not applied yet, because deliver only posts.
        assertNotEquals(Typeface.MONOSPACE, view.typeface)
        idle()
        assertEquals(Typeface.MONOSPACE, view.typeface)
    }

    @Test
    fun updateRunsPrepareThenIsStoredThenNotifies() {
        lateinit var session: Session
        // Logs whether update is already stored when onUpdated runs.
        session = Session { log += "updated ${session.update != null}" }
        // prepare logs the same check, so the log shows it ran before update was stored.
        session.postUpdate(handler, SessionUpdate({ log += "prepare ${session.update != null}" }, null, "key"))
        idle()
        assertEquals(listOf("prepare false", "updated true"), log)
    }

    @Test
    fun activatedSessionBecomesActiveAndEarlierOnesAreNotified() {
        val earlier = Session { log += "earlier" }
        val session = Session { log += "new" }
        registry.activate(earlier)
        idle()
        // Drops the earlier session's own notification so that only the second activation is
        // checked.
        log.clear()
        registry.activate(session)
        // Before the handler runs, only the new session is pending; the earlier one is already
        // active.
        assertEquals(setOf(session), registry.pending)
        idle()
        assertEquals(setOf<Session>(), registry.pending)
        assertEquals(setOf(earlier, session), registry.active)
        // The new session is notified first, then the earlier active one.
        assertEquals(listOf("new", "earlier"), log)
    }

    @Test
    fun keyStaysOnlyWhileBoundHostRuns() {
        // Three sessions with keys 0, 1 and 2: one with no binding, one with a stopped host and
        // one with a running host.
        val kept = listOf(null, SessionHost(false), SessionHost(true)).mapIndexed { i, host ->
            val session = Session {}
            session.update = SessionUpdate({}, host?.let(::SessionBinding), i)
            registry.activate(session)
            idle()
            i in registry.byKey
        }
        // Only key 2 stays, because only its host is running.
        assertEquals(listOf(false, false, true), kept)
    }

    @Test
    fun endedTransitionLetsRemovedViewGo() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val child = TextView(parent.context)
        parent.addView(child)
        // startViewTransition keeps the child attached after removeView.
        parent.startViewTransition(child)
        parent.removeView(child)
        assertSame(parent, child.parent)
        // Kind 9 run with the parent and the child is expected to end the transition and detach
        // the child.
        TaskRunner(9, parent, child).run()
        assertNull(child.parent)
    }
}
