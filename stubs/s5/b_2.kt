/*
 * Stand-in for the Kotlin standard library's internal platform implementations, which the served jar keeps
 * internal: here, recording a suppressed exception.
 */
package s5

object b_2 {
    @JvmField
    val a = PlatformImplementations()

    class PlatformImplementations {
        fun a(cause: Throwable, exception: Throwable) = cause.addSuppressed(exception)
    }
}
