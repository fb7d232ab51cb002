@file:JvmName("ResultKt")

package m5

/**
 * Creates the failure marker for [exception].
 */
fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

/**
 * Throws the wrapped exception if the result is a failure.
 */
fun Result<*>.throwOnFailure() {
    // A success returns normally without yielding its value.
    if (value is Result.Failure) throw value.exception
}
