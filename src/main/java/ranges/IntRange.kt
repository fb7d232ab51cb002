/*
 * Closed Int range with step 1, in which every range whose start is above its end counts as the
 * same empty value.
 */
package ranges

/**
 * A range of values of type `Int`.
 */
internal class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    val start: Int get() = first
    val endInclusive: Int get() = last

    /**
     * Checks if the specified [value] belongs to this range.
     */
    fun contains(value: Int): Boolean = start <= value && value <= endInclusive

    override fun isEmpty(): Boolean = start > endInclusive

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            // All empty ranges are equal, e.g. 5..1 equals 1..0 and EMPTY.
            return isEmpty() && other.isEmpty() ||
                    start == other.start && endInclusive == other.endInclusive
        }
        return false
    }

    override fun hashCode(): Int {
        // All empty ranges share -1 so that equal empty ranges hash alike; 2..4 gives 31*2+4 = 66.
        return if (isEmpty()) -1 else (31 * start + endInclusive)
    }

    override fun toString(): String = "$start..$endInclusive"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
