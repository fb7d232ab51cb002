/*
 * Stand-in for kotlinx.coroutines' job states, which the served jar keeps internal.
 */
package f6

object o1_2 {
    /**
     * The state of a coroutine that has its result but still waits for its children.
     */
    @JvmField
    val b = Any()

    /**
     * The final states that l_2 gives are never boxed, so unboxing gives the state itself.
     */
    @JvmStatic
    fun h(state: Any?): Any? = state
}
