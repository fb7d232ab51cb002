package m5

import java.io.Serializable

/**
 * Holds either a successful value or a [b_2] failure wrapping a [Throwable].
 */
inline class f_2<out T>(
    val value: Any?
) : Serializable {

    /**
     * Returns `true` if this instance represents a failed outcome.
     */
    val c: Boolean get() = value is b_2

    /**
     * Returns the wrapped [Throwable] if this instance represents a failure or `null` otherwise.
     */
    fun b(): Throwable? =
        when (value) {
            is b_2 -> value.a
            else -> null
        }

    /**
     * Empty, but lets extensions be declared on f_2.Companion.
     */
    companion object

    /**
     * Marks a failed outcome and holds its exception.
     */
    class b_2(
        @JvmField
        val a: Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal, not only identical.
         */
        override fun equals(other: Any?): Boolean = other is b_2 && a == other.a

        override fun hashCode(): Int = a.hashCode()

        /**
         * Success values print through their own toString, not this.
         */
        override fun toString(): String = "Failure($a)"
    }
}
