/*
 * Stand-in for kotlinx.coroutines' stack-trace recovery, which the served jar keeps internal.
 */
package kotlinx.coroutines.internal

import kotlin.coroutines.jvm.internal.CoroutineStackFrame

object m_2 {
    /**
     * Gives a copy of [exception], caused by it, whose stack trace starts with the coroutine frames from [frame] up
     * through its callers; [exception] itself when there are no such frames or its class can't be copied so.
     */
    @JvmStatic
    fun <E : Throwable> a(exception: E, frame: CoroutineStackFrame): E {
        val frames = generateSequence(frame) { it.callerFrame }.mapNotNull { it.getStackTraceElement() }.toList()
        if (frames.isEmpty()) return exception
        val copy = runCatching {
            // Only a (String, Throwable) constructor is tried, whereas kotlinx.coroutines also
            // tries other constructor shapes and CopyableThrowable.
            exception.javaClass.getConstructor(String::class.java, Throwable::class.java).newInstance(exception.message, exception)
        }.getOrNull() ?: return exception
        copy.stackTrace = (frames + exception.stackTrace).toTypedArray()
        return copy
    }
}
