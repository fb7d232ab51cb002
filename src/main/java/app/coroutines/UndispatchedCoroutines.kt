package app.coroutines

import f6.k0_2
import f6.o1_2
import f6.u_2
import kotlinx.coroutines.internal.l_2
import kotlinx.coroutines.internal.m_2
import kotlinx.coroutines.internal.r_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import r5.h_2

/**
 * Runs the block immediately on the current thread, without dispatching, inside the
 * thread context of [completion].
 */
fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>,
) {
    val actualCompletion = h_2.a(completion)
    runCatching {
        val context = completion.context
        // The value returned here is handed back in the finally block, so it is restored even when
        // the block throws.
        val oldValue = r_2.c(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            r_2.a(context, oldValue)
        }
    }.onSuccess {
        // COROUTINE_SUSPENDED means the block will resume actualCompletion later itself; resuming
        // it here as well would complete it twice.
        if (it !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resumeWith(Result.success(it as T))
        }
    }.onFailure {
        actualCompletion.resumeWith(Result.failure(it))
    }
}

/**
 * Runs the block undispatched for [coroutine] and returns its final state, or
 * [COROUTINE_SUSPENDED] if it has not completed yet.
 */
fun <T, R> startUndispatchedResult(
    coroutine: l_2<T>,
    receiver: R,
    block: suspend (R) -> T,
): Any? {
    var result: Any?
    coroutine.B0()
    try {
        @Suppress("UNCHECKED_CAST")
        result = (block as (R, Continuation<T>) -> Any?).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        // A thrown exception is wrapped so that it goes through the same completion step as a
        // returned value.
        result = u_2(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    } else {
        var state = coroutine.d0(result)
        when {
            // This state is reported to the caller as suspended, the same as a block that
            // suspended.
            state === o1_2.b -> return COROUTINE_SUSPENDED
            state is u_2 -> {
                var throwable = state.a
                val cause = coroutine.d
                val isDebug = k0_2.d()
                // The throwable is only passed through m_2.a when k0_2.d() is true and the
                // coroutine's d is a CoroutineStackFrame.
                val doRecover = isDebug && cause is CoroutineStackFrame
                if (doRecover) throwable = m_2.a(throwable, cause as CoroutineStackFrame)
                throw throwable
            }
            else            -> return o1_2.h(state)
        }
    }
}
