/*
 * Holds a value provider that arrives later. Reads go through delegate, which stays EMPTY and
 * yields null until provide hands the provider to TaskRunner kind 5, and consumers registered
 * before then are chained in handler. CoreTest expects a waiting consumer to receive the provider
 * and a second provide to throw IllegalStateException.
 */
package components

import app.task.TaskRunner
import providers.ValueProvider

class DeferredValue : ValueProvider {
    @Volatile var delegate: ValueProvider = EMPTY
    var handler: ((ValueProvider) -> Unit)? = {}

    override fun get() = delegate.get()

    fun provide(provider: ValueProvider) = TaskRunner(5, this, provider).run()

    fun whenAvailable(consumer: (ValueProvider) -> Unit) {
        synchronized(this) {
            // While handler is non-null, the consumer is appended after the earlier ones. Once
            // handler is null, the consumer runs at once, outside the lock, with the current
            // delegate.
            val previous = handler
            if (previous != null) {
                handler = { previous(it); consumer(it) }
                return
            }
        }
        consumer(delegate)
    }

    companion object {
        val EMPTY = ValueProvider { null }
    }
}
