/*
 * Stand-in for kotlinx.coroutines' scope coroutine, whose completion the served jar keeps internal; it is built
 * on the public AbstractCoroutine.
 */
package kotlinx.coroutines.internal

import f6.o1_2
import f6.u_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * A coroutine that runs in its caller's place: its result goes back to the caller's continuation [d], either as
 * the return value of [d0] or, when it completes later, by resuming [d].
 */
@OptIn(InternalCoroutinesApi::class)
open class l_2<in T>(
    private val parentContext: CoroutineContext,
    @JvmField val d: Continuation<T>
) : AbstractCoroutine<T>(parentContext, false, true) {
    private var completingInPlace = false
    private var stateInPlace: Any? = null

    override val isScopedCoroutine: Boolean get() = true

    /**
     * Attaches this coroutine to the job of its parent context.
     */
    fun B0() = initParentJob(parentContext[Job])

    /**
     * Completes this coroutine with [result] (a value, or a u_2 for an exception), once: a second completion
     * throws. Gives the final state (the value, or a u_2), or o1_2.b while children still run; [d] is resumed
     * when they finish.
     */
    fun d0(result: Any?): Any? {
        completingInPlace = true
        stateInPlace = o1_2.b
        try {
            @Suppress("UNCHECKED_CAST")
            resumeWith(if (result is u_2) Result.failure(result.a) else Result.success(result as T))
        } finally {
            completingInPlace = false
        }
        return stateInPlace
    }

    override fun afterResume(state: Any?) {
        if (completingInPlace) {
            stateInPlace = getCompletionExceptionOrNull()?.let { u_2(it) } ?: state
        } else {
            d.resumeWith(finalResult(state))
        }
    }

    override fun afterCompletion(state: Any?) {
        d.intercepted().resumeCancellableWith(finalResult(state))
    }

    /**
     * The failure carries the exception unchanged, unlike kotlinx.coroutines, which passes it
     * through stack-trace recovery against d before resuming d.
     */
    @Suppress("UNCHECKED_CAST")
    private fun finalResult(state: Any?): Result<T> =
        getCompletionExceptionOrNull()?.let { Result.failure(it) } ?: Result.success(state as T)
}
