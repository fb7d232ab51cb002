@file:JvmName("TuplesKt")

package m5

/**
 * Returns a new [Pair] with this as the first component and [that] as the second.
 */
infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
