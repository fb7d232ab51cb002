/*
 * Small Int and Long helpers for taking the larger or smaller value, clamping, and building
 * descending or half-open progressions.
 */
package ranges

/**
 * Returns the greater of two values.
 */
internal fun maxInt(a: Int, b: Int): Int {
    // On a tie the first argument is returned.
    return if (a >= b) a else b
}

/**
 * Returns the greater of two values.
 */
internal fun maxLong(a: Long, b: Long): Long {
    return if (a >= b) a else b
}

/**
 * Returns the smaller of two values.
 */
internal fun minInt(a: Int, b: Int): Int {
    return if (a <= b) a else b
}

/**
 * Returns the smaller of two values.
 */
internal fun minLong(a: Long, b: Long): Long {
    return if (a <= b) a else b
}

/**
 * Ensures that [value] lies between [minimumValue] and [maximumValue].
 *
 * @return [value] if it's in the range, or [minimumValue] if [value] is less than it, or [maximumValue] if [value] is greater than it.
 */
internal fun coerceInInt(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // Equal bounds are allowed and always return that bound, e.g. coerceInInt(9, 3, 3) gives 3.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 */
internal infix fun Int.downTo(to: Int): IntProgression {
    // 5 downTo 2 yields 5, 4, 3, 2; a target above the start gives an empty progression.
    return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * Creates a range from this value up to but excluding the specified [to] value.
 *
 * If the [to] value is less than or equal to `this` value, then the returned range is empty.
 */
internal infix fun Int.until(to: Int): IntRange {
    // The check keeps to - 1 from wrapping to Int.MAX_VALUE; otherwise 0 until 3 gives 0..2, and 5
    // until 5 gives the empty 5..4.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}
