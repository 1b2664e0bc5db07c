/*
 * Lets a future be completed by name; each call returns false if the future has already completed.
 */
package executors

import java.util.concurrent.CompletableFuture

class TaskFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Exception) = completeExceptionally(e)
}
