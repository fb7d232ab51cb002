package m5

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * The pair has value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @property a First value.
 * @property b Second value.
 */
data class e_2<out A, out B>(
    val a: A,
    val b: B
) : Serializable {

    /**
     * Returns string representation of the pair including its [a] and [b] values.
     */
    override fun toString(): String = "($a, $b)"
}
