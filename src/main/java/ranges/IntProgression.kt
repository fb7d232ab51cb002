/*
 * An Int sequence that runs from first towards last by a non-zero step, counting down when step is
 * negative. last is computed up front, so the iterator and equality never have to walk the values.
 * All empty progressions compare equal and hash to -1.
 */
package ranges

/**
 * A progression of values of type `Int`, from [first] to [last] by [step].
 */
internal open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    val first: Int = start

    /**
     * The last value that the steps from [first] reach without passing endInclusive.
     */
    val last: Int = lastElement(start, endInclusive, step)

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun equals(other: Any?): Boolean =
        other is IntProgression && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last && step == other.step)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression = IntProgression(rangeStart, rangeEnd, step)

        /**
         * For start 1, end 9, step 3, differenceModulo(9, 1, 3) is 2, so last is 7. For start 10,
         * end 1, step -3, the remainder is 0 and last stays 1.
         */
        private fun lastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
            else -> if (start <= end) end else end + differenceModulo(start, end, -step)
        }

        /**
         * (a - b) mod c, computed without overflow.
         */
        private fun differenceModulo(a: Int, b: Int, c: Int): Int = Math.floorMod(Math.floorMod(a, c) - Math.floorMod(b, c), c)
    }
}
