@file:JvmName("g_2")

package m5

/**
 * Creates the failure marker for [exception].
 */
fun a(exception: Throwable): Any =
    f_2.b_2(exception)

/**
 * Throws the wrapped exception if the result is a failure.
 */
fun f_2<*>.b() {
    // A success returns normally without yielding its value.
    if (value is f_2.b_2) throw value.a
}
