/*
 * Starts or resumes a coroutine through its dispatcher. Any exception thrown during that start
 * goes into the completion continuation instead of reaching the caller.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation with [Unit] and sends any exception thrown while doing so to [completion].
 */
@OptIn(InternalCoroutinesApi::class)
internal fun Continuation<Unit>.resumeUnitCatching(completion: Continuation<*>) {
    runCatching {
        intercepted().resumeCancellableWith(Result.success(Unit))
    }.onFailure {
        completion.resumeWith(Result.failure(it))
    }
}

@OptIn(InternalCoroutinesApi::class)
internal fun <R, T> (suspend (R) -> T).startCoroutineCatching(
    receiver: R,
    completion: Continuation<T>,
) {
    runCatching {
        // createCoroutineUnintercepted builds the coroutine without running it; resuming the
        // intercepted version with Unit dispatches its first step.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
    }.onFailure {
        completion.resumeWith(Result.failure(it))
    }
}
