/*
 * Stand-in for the Kotlin standard library's coroutine debug probes, which the served jar keeps internal.
 */
package r5

import kotlin.coroutines.Continuation

object h_2 {
    /**
     * The probe for a created coroutine: with no debug agent attached, the completion itself is used.
     */
    @JvmStatic
    fun <T> a(completion: Continuation<T>): Continuation<T> = completion
}
