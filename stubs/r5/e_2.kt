/*
 * A coroutine stack frame: the standard library's type.
 */
package r5

typealias e_2 = kotlin.coroutines.jvm.internal.CoroutineStackFrame
