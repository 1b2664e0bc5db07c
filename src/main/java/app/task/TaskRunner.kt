/*
 * Runs one of many small jobs as a single Runnable, chosen by the integer kind and fed by target
 * and argument, which each branch casts to its own types. Several branches complete a
 * TaskCompletionSource, a future or a result callback, turning exceptions into failure results
 * instead of throwing them. Kind 13 loads a list off the UI thread and posts a new runner of kind
 * 14 or 15 to deliver success or error on the UI thread. Kind 16 serves one local socket client:
 * it checks the peer's uid, then either forwards a length-prefixed query or passes a received
 * descriptor to a protector. Shared state lives only in the targets, and some branches lock on
 * them while they change it.
 */
package app.task

import android.app.job.JobParameters
import android.graphics.Typeface
import android.net.LocalSocket
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.system.Os
import android.view.View
import android.view.ViewGroup

import apps.AppHandle

import bridge.SocketServer

import callbacks.ReplyHandler

import channel.MessageChannel

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource

import components.DeferredValue
import components.LazyValueSet

import executors.PriorityThreadFactory

import iran.ip.access.MainActivity

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.Callable

import kotlin.jvm.internal.Ref

import netutil.NetworkFinder

import plugins.CorePlugin

import providers.ValueProvider

import query.QueryForwarder

import results.ResultCallback

import session.Session
import session.SessionRegistry
import session.SessionUpdate

import support.FutureHolder

import text.TypefaceTarget

import webview.ReplyAdapter
import webview.ScriptChannel

import xray.XrayPlugin

/**
 * kind picks the branch in run(). Target and argument are cast only when run() executes, so a kind
 * paired with the wrong types fails there with ClassCastException, not at construction.
 */
class TaskRunner(val kind: Int, val target: Any?, val argument: Any?): Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as TypefaceTarget).onTypefaceLoaded(argument as Typeface)
            1 -> {
                val session = target as Session
                val pair = argument as SessionUpdate
                // prepare runs before the update is stored and before onUpdated, so onUpdated runs
                // only after the update has been prepared and stored.
                pair.prepare.run()
                session.update = pair
                session.onUpdated.run()
            }
            2 -> {
                val registry = target as SessionRegistry
                val session = argument as Session
                synchronized(registry) {
                    // The copy is taken before this session is added, so the loop below notifies
                    // only sessions that were already active, and the new session is notified once
                    // by the call just before the loop.
                    val previous = HashSet(registry.active)
                    registry.pending.remove(session)
                    registry.active.add(session)
                    val binding = session.update?.binding
                    // The session's key entry is removed when the update has no binding or its
                    // host is not running; a null key leaves byKey untouched.
                    if (binding == null || !binding.host.isRunning()) {
                        if (session.update?.key() != null) {
                            registry.byKey.remove(session.update?.key())
                        }
                    }
                    registry.notifyChanged(session)
                    for (other in previous) {
                        registry.notifyChanged(other)
                    }
                }
            }
            3 -> {
                val plugin = target as CorePlugin
                val completion = argument as TaskCompletionSource<Any?>
                try {
                    plugin.reset()
                    // If reset() throws, the cache is not cleared and the exception fails the
                    // completion instead of propagating.
                    CorePlugin.cache.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            4 -> {
                val name = target as String
                val completion = argument as TaskCompletionSource<Any?>
                try {
                    val app = AppHandle.getInstance(name)
                    try {
                        // An IllegalStateException from delete() still completes with a null
                        // result; any other exception from getInstance or delete fails the
                        // completion.
                        app.delete()
                    } catch (e: IllegalStateException) {
                        // delete failures are ignored
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            5 -> {
                val value = target as DeferredValue
                val provider = argument as ValueProvider
                // delegate must still be the EMPTY sentinel, so a second provide throws before any
                // state changes.
                if (value.delegate !== DeferredValue.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The pending handler is taken and the delegate set under the value's lock, and
                // the handler is then called outside the lock. If no handler was pending, the !!
                // throws after the delegate has already been set.
                val handler = synchronized(value) {
                    val pending = value.handler
                    value.handler = null
                    value.delegate = provider
                    pending
                }
                handler!!(provider)
            }
            6 -> {
                val set = target as LazyValueSet
                val provider = argument as ValueProvider
                synchronized(set) {
                    // While values is null the provider itself is queued in providers; once values
                    // exists, get() is called at once under the set's lock and its result is
                    // stored.
                    if (set.values == null) {
                        set.providers.add(provider)
                    } else {
                        set.values.add(provider.get())
                    }
                }
            }
            7 -> {
                val factory = target as PriorityThreadFactory
                val task = argument as Runnable
                // Priority and StrictMode policy apply to the thread running this branch and stay
                // in force for that thread after the task returns.
                android.os.Process.setThreadPriority(factory.priority)
                val policy = factory.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                task.run()
            }
            8 -> {
                val callable = target as Callable<*>
                val future = (argument as FutureHolder).future
                try {
                    // Any Exception from call() goes to the future, so the future is completed
                    // either way; Errors are not caught.
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            9 -> {
                (target as ViewGroup).endViewTransition(argument as View)
            }
            10 -> {
                val channel = target as ScriptChannel
                val message = argument as String
                val api = channel.api
                val reply = ReplyHandler(5)
                val registrar = api.registrar
                val messenger = registrar.messenger
                val codec = registrar.codec()
                // The channel and message are sent as a two-element list, and the reply goes to
                // the adapter that wraps the handler.
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec,
                    null, 8).send(listOf(channel, message), ReplyAdapter(reply, 4))
            }
            11 -> {
                val replied = target as Ref.BooleanRef
                val resultHolder = argument as ResultCallback
                // The flag makes the answer happen at most once: only the first run that finds it
                // false reports -1L, and later runs do nothing.
                if (!replied.element) {
                    replied.element = true
                    resultHolder.success(-1L)
                }
            }
            12 -> {
                val plugin = target as XrayPlugin
                val resultHolder = argument as ResultCallback
                try {
                    val ctx = plugin.context
                    val libDir = ctx.applicationInfo.nativeLibraryDir
                    val xrayFile = File(libDir, "libxray.so")
                    // Every path reports success: a fixed text when the file is missing, and
                    // "Version unavailable" when exec, reading or anything else throws.
                    if (xrayFile.exists()) {
                        // Runs the bundled libxray.so with -version and returns only the first
                        // stdout line, which is null if there is no output. The process is then
                        // destroyed, which also closes its streams.
                        val process = Runtime.getRuntime()
                            .exec(arrayOf(xrayFile.absolutePath, "-version"))
                        val firstLine = BufferedReader(
                            InputStreamReader(process.inputStream)
                        ).readLine()
                        process.destroy()
                        resultHolder.success(firstLine)
                    } else {
                        resultHolder.success("Xray not found")
                    }
                } catch (e: Exception) {
                    resultHolder.success("Version unavailable")
                }
            }
            13 -> {
                val activity = target as MainActivity
                val resultHolder = argument as ResultCallback
                try {
                    // loadAppList runs on the calling thread; only the delivery of its result or
                    // error is posted to the UI thread.
                    val apps = activity.loadAppList()
                    activity.runOnUiThread(TaskRunner(14, resultHolder, apps))
                } catch (e: Exception) {
                    activity.runOnUiThread(TaskRunner(15, resultHolder, e))
                }
            }
            14 -> {
                val resultHolder = target as ResultCallback
                val apps = argument as List<*>
                resultHolder.success(apps)
            }
            15 -> {
                val resultHolder = target as ResultCallback
                val error = argument as Exception
                // The exception's message, which may be null, is passed as the error detail.
                resultHolder.error(null, "APP_LIST_FAILED", error.message)
            }
            16 -> {
                val service = target as SocketServer
                val socket = argument as LocalSocket
                try {
                    socket.use {
                        // Each blocking read waits at most 2000 ms; a timeout throws, and the
                        // catch below drops the client.
                        socket.setSoTimeout(2000)
                        val cred = socket.getPeerCredentials()
                        // Peers with another uid get no reply, and use closes their socket.
                        if (cred.uid == android.os.Process.myUid()) {
                            // The first byte selects the request; end of stream gives -1, which
                            // matches no branch. Descriptors are fetched after this read because
                            // they arrive with the data read.
                            val requestType = socket.getInputStream().read()
                            var fds = socket.getAncillaryFileDescriptors()
                            if (fds == null) {
                                fds = emptyArray()
                            }
                            try {
                                if (!service.closed) {
                                    // Request 68 must carry no descriptors and sends a 2-byte
                                    // unsigned length and then that many bytes. For example,
                                    // length 48 reads 48 bytes, while length 8 fails require and
                                    // the client is dropped.
                                    if (requestType == 68) {
                                        if (fds.isEmpty()) {
                                            val dataInput = DataInputStream(socket.getInputStream())
                                            val len = dataInput.readUnsignedShort()
                                            require(len in 12..4096)
                                            val query = ByteArray(len)
                                            dataInput.readFully(query)
                                            val allKnown = service.allowedNames
                                            // With no allowed query or no network found, nothing
                                            // is written and the socket just closes. The response
                                            // gets a 2-byte length prefix and is skipped if the
                                            // service closed during forwarding.
                                            if (QueryForwarder.isAllowed(query, allKnown)) {
                                                val network = NetworkFinder.find(service.connectivity)
                                                if (network != null) {
                                                    val response = QueryForwarder.forward(network, query, allKnown)
                                                    if (!service.closed) {
                                                        val output = DataOutputStream(socket.getOutputStream())
                                                        output.writeShort(response.size)
                                                        output.write(response)
                                                    }
                                                }
                                            }
                                        }
                                    } else if (requestType == 72 || requestType == 80) {
                                        // Requests 72 and 80 need exactly one descriptor. The
                                        // protector gets a duplicate that use closes afterward,
                                        // while the received original is closed in the finally
                                        // block.
                                        val allow = if (fds.size != 1) {
                                            false
                                        } else {
                                            ParcelFileDescriptor.dup(fds[0]).use { dup ->
                                                service.protector(dup.getFd())
                                            }
                                        }
                                        socket.getOutputStream().write(if (allow) 1 else 0)
                                        // Only a successful 72 counts down readyLatch; request 80
                                        // gets the same one-byte reply without signalling.
                                        if (requestType == 72 && allow) {
                                            service.readyLatch.countDown()
                                        }
                                    }
                                }
                            } finally {
                                // received descriptors are always closed, errors ignored
                                for (fd in fds) {
                                    // Closing failures are ignored so the remaining descriptors
                                    // still get closed.
                                    runCatching { Os.close(fd) }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // a failed client connection is dropped
                } finally {
                    // The socket leaves clients on every path, including a refused uid and a
                    // swallowed exception.
                    service.clients.remove(socket)
                }
            }
            17 -> {
                val service = target as JobInfoSchedulerService
                val params = argument as JobParameters
                // Marks the job as finished without asking for it to be rescheduled.
                service.jobFinished(params, false)
            }
            else -> {
                // Any unlisted kind, including negative ones, passes argument to the delegate's
                // success; a null delegate makes the !! throw.
                val resultHolder = target as ResultCallback
                resultHolder.delegate!!.success(argument)
            }
        }
    }

}
