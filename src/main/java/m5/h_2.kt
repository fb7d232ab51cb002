@file:JvmName("h_2")

package m5

/**
 * Returns a new [e_2] with this as the first component and [that] as the second.
 */
infix fun <A, B> A.a(that: B): e_2<A, B> = e_2(this, that)
