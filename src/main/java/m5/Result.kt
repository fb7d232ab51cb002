/*
 * Wraps an outcome in one untyped value: a success holds the value itself, and a failure holds a
 * Failure marker carrying the exception. isFailure and exceptionOrNull both decide by testing for
 * that marker, so a success whose value is itself a Failure instance reads as a failure.
 */
package m5

import java.io.Serializable

/**
 * Holds either a successful value or a [Failure] wrapping a [Throwable].
 */
inline class Result<out T>(
    val value: Any?
) : Serializable {

    /**
     * Returns `true` if this instance represents a failed outcome.
     */
    val isFailure: Boolean get() = value is Failure

    /**
     * Returns the wrapped [Throwable] if this instance represents a failure or `null` otherwise.
     */
    fun exceptionOrNull(): Throwable? =
        when (value) {
            is Failure -> value.exception
            else -> null
        }

    /**
     * Empty, but lets extensions be declared on Result.Companion.
     */
    companion object

    /**
     * Marks a failed outcome and holds its exception.
     */
    class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal, not only identical.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception

        /**
         * Matches equals, which compares exceptions with equals, so equal failures get the same
         * hash.
         */
        override fun hashCode(): Int = exception.hashCode()

        /**
         * Success values print through their own toString, not this.
         */
        override fun toString(): String = "Failure($exception)"
    }
}
