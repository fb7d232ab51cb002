package app.coroutines

import f6.p0_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes this continuation with [Unit] and sends any exception thrown while doing so to [completion].
 */
internal fun Continuation<Unit>.resumeUnitCatching(completion: Continuation<*>) {
    runCatching {
        p0_2.b(intercepted(), Result.success(Unit))
    }.onFailure {
        completion.resumeWith(Result.failure(it))
    }
}

/**
 * Creates and starts the coroutine for receiver; an exception thrown while starting goes to
 * completion as a failure, not to the caller.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCatching(
    receiver: R,
    completion: Continuation<T>,
) {
    runCatching {
        p0_2.b(createCoroutineUnintercepted(receiver, completion).intercepted(), Result.success(Unit))
    }.onFailure {
        completion.resumeWith(Result.failure(it))
    }
}
