/*
 * Stand-in for kotlinx.coroutines' cancellable resumption, handed on to its public call.
 */
package f6

import kotlin.coroutines.Continuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

object p0_2 {
    /**
     * Resumes [continuation] with [result] through its dispatcher, cancellably.
     */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun <T> b(continuation: Continuation<T>, result: Result<T>) = continuation.resumeCancellableWith(result)
}
