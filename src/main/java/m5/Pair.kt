package m5

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * The pair has value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @property first First value.
 * @property second Second value.
 */
data class Pair<out A, out B>(
    val first: A,
    val second: B
) : Serializable {

    /**
     * Returns string representation of the pair including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
}
