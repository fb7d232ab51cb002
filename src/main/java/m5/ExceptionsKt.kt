/*
 * Passes this throwable and another one to a further routine, skipping the call when both are the
 * same instance.
 */
@file:JvmName("ExceptionsKt")

package m5

/**
 * Records [exception] on this throwable unless both are the same instance.
 */
fun Throwable.a(exception: Throwable) {
    // Skips self-reference, so the call never gets the same instance on both sides.
    if (this !== exception) {
        s5.b_2.a.a(this, exception)
    }
}
