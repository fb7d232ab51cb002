/*
 * Stand-in for kotlinx.coroutines' thread-context switching, which the served jar keeps internal; it acts on the
 * public ThreadContextElement.
 */
package kotlinx.coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * c ignores countOrElement, folding all of context; kotlinx.coroutines reads it as an element
 * count or the single element.
 */
object r_2 {
    /**
     * Sets each ThreadContextElement of [context] on this thread and gives their old states, for [a].
     */
    @JvmStatic
    fun c(context: CoroutineContext, countOrElement: Any?): Any? =
        context.fold(ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()) { states, element ->
            @Suppress("UNCHECKED_CAST")
            (element as? ThreadContextElement<Any?>)?.let { states.add(it to it.updateThreadContext(context)) }
            states
        }

    /**
     * Restores the states that [c] gave, in reverse order.
     */
    @JvmStatic
    fun a(context: CoroutineContext, oldState: Any?) {
        @Suppress("UNCHECKED_CAST")
        (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed().forEach { (element, state) ->
            element.restoreThreadContext(context, state)
        }
    }
}
