/*
 * Stand-in for kotlinx.coroutines' completed-exceptionally state, which the served jar keeps internal.
 */
package f6

open class u_2(@JvmField val a: Throwable) {
    /**
     * Subclasses print this name too; kotlinx.coroutines prints the class's simple name.
     */
    override fun toString() = "CompletedExceptionally[$a]"
}
