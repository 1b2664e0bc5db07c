package app.task

import android.os.Process
import android.os.StrictMode
import apps.AppHandle
import components.*
import executors.PriorityThreadFactory
import java.io.*
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugins.CorePlugin
import providers.ValueProvider
import support.FutureHolder

/**
 * Checks CorePlugin's background deletion, the DeferredValue and LazyValueSet hand-offs,
 * PriorityThreadFactory and FutureHolder, and that failures reach the caller. AppHandle's registry
 * and CorePlugin.cache are static, so each test uses its own app name.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Runs tasks on the calling thread, so submit has finished before get is called.
     */
    private val direct = Executor { it.run() }

    @Test
    fun reinitializeDeletesAppsAndEmptiesCache() {
        val plugin = CorePlugin()
        plugin.initializeApp("first", mapOf("apiKey" to "key"))
        val task = plugin.reinitialize()
        // The task completes on the plugin's own thread, so waitFor polls until it does.
        waitFor { task.isComplete }
        assertTrue(task.isSuccessful)
        assertTrue(CorePlugin.cache.isEmpty())
        // The name has left the registry, which shows the deletion took effect.
        assertThrows(IllegalStateException::class.java) { AppHandle.getInstance("first") }
    }

    @Test
    fun deleteAppRemovesItsName() {
        val plugin = CorePlugin()
        plugin.initializeApp("second", mapOf())
        val task = plugin.deleteApp("second")
        waitFor { task.isComplete }
        assertTrue(task.isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppHandle.getInstance("second") }
    }

    @Test
    fun waitingConsumerGetsProvider() {
        val value = DeferredValue()
        var got: ValueProvider? = null
        // Registered before any provider exists, so the consumer waits in the handler chain.
        value.whenAvailable { got = it }
        val provider = ValueProvider { 7 }
        value.provide(provider)
        assertSame(provider, got)
        assertEquals(7, value.get())
    }

    @Test
    fun setResolvesQueuedProvidersWhenReadAndLaterOnesAtOnce() {
        val set = LazyValueSet()
        set.add { 1 }
        set.add { 2 }
        // Providers added before the first get stay queued; none has run yet.
        assertNull(set.values)
        assertEquals(setOf(1, 2), set.get())
        set.add { 3 }
        // After the first get, a new provider is resolved at once into values.
        assertEquals(setOf(1, 2, 3), set.values)
    }

    @Test
    fun factoryThreadRunsTaskAtItsPriorityUnderItsPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build()
        var seen = ""
        PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread {
            // Both are read inside the new thread, because priority and policy are set per thread.
            seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}"
        }.apply { start(); join() }
        assertEquals("${Process.THREAD_PRIORITY_BACKGROUND} $policy", seen)
    }

    @Test
    fun callableValueComesBackThroughFuture() {
        assertEquals(42, FutureHolder().submit(direct) { 42 }.get())
    }

    @Test
    fun failuresReachTheCaller() {
        val task = CorePlugin().deleteApp("unknown")
        waitFor { task.isComplete }
        // No handle has that name, so the deletion fails inside the task.
        assertTrue(task.exception is IllegalStateException)
        val value = DeferredValue().apply { provide { 1 } }
        // The provider can be set only once.
        assertThrows(IllegalStateException::class.java) { value.provide { 2 } }
        val future = FutureHolder().submit(direct) { throw IOException("failed") }
        // The IOException thrown by the callable arrives wrapped in ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { future.get() }.cause is IOException)
    }
}
