/*
 * Checks a bundled runtime library against plain expectations: version packing, pairs, results,
 * suppressed exceptions, ranges, the thread's random, and the helpers that start coroutines. The
 * coroutine cases pass a Recorder as the completion of each start. A null result means the
 * coroutine has not finished, and a set one shows how it ended.
 */
package runtime

import app.coroutines.resumeUnitCatching
import app.coroutines.startCoroutineCatching
import app.coroutines.startCoroutineUndispatched
import app.coroutines.startUndispatchedResult
import java.util.concurrent.ThreadLocalRandom
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.delay
import kotlinx.coroutines.internal.l_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import m5.KotlinVersion
import m5.KotlinVersionCurrentValue
import m5.Pair
import m5.a
import m5.createFailure
import m5.throwOnFailure
import m5.to
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import random.ThreadLocalRandomSource
import ranges.IntProgression
import ranges.IntRange
import ranges.coerceInInt
import ranges.downTo
import ranges.maxInt
import ranges.minLong
import ranges.until

class KotlinRuntimeTest {
    @Test
    fun versionsPackTheirPartsAndCompareByThem() {
        // Each part takes one byte: 1 * 65536 + 8 * 256 + 22 = 67606. The same packing puts 1.9.0
        // (67840) above 1.8.255 (67839), and a part of 256 is refused.
        assertEquals(67606, KotlinVersionCurrentValue.get().version)
        assertEquals(KotlinVersion(1, 8, 22), KotlinVersion.CURRENT)
        assertEquals("1.8.22", KotlinVersion.CURRENT.toString())
        assertTrue(KotlinVersion(1, 9, 0) > KotlinVersion(1, 8, 255))
        assertThrows(IllegalArgumentException::class.java) { KotlinVersion(1, 256, 0) }
    }

    @Test
    fun pairsResultsUnitAndSuppressedExceptions() {
        val pair = 1 to "one"
        assertEquals(Pair(1, "one"), pair)
        assertEquals("(1, one)", pair.toString())

        val error = IllegalStateException("failed")
        val failure = m5.Result<Int>(createFailure(error))
        assertTrue(failure.isFailure)
        assertSame(error, failure.exceptionOrNull())
        assertSame(error, assertThrows(IllegalStateException::class.java) { failure.throwOnFailure() })
        val success = m5.Result<Int>(5)
        assertFalse(success.isFailure)
        assertNull(success.exceptionOrNull())
        success.throwOnFailure()
        assertEquals("kotlin.Unit", m5.Unit.toString())

        val other = RuntimeException("also")
        error.a(other)
        error.a(error)
        assertEquals(listOf(other), error.suppressed.toList())
    }

    @Test
    fun rangesAndProgressions() {
        assertEquals(listOf(1, 2, 3), (1 until 4).toList())
        // An end of Int.MIN_VALUE gives an empty range rather than wrapping around.
        assertTrue((1 until Int.MIN_VALUE).isEmpty())
        assertEquals(listOf(5, 4, 3), (5 downTo 3).toList())
        assertEquals(listOf(0, 3, 6, 9), IntProgression.fromClosedRange(0, 10, 3).toList())
        // Stepping from 10 by -4 gives 10, 6 and 2; the next value, -2, would pass the end of 1,
        // so 2 is the last element.
        assertEquals(2, IntProgression.fromClosedRange(10, 1, -4).last)
        assertTrue(IntRange(1, 3).contains(3) && !IntRange(1, 3).contains(4))
        // Both ranges are empty, and empty ranges are equal whatever their bounds.
        assertEquals(IntRange(3, 1), IntRange(5, 0))
        assertEquals(3, coerceInInt(5, 0, 3))
        assertThrows(IllegalArgumentException::class.java) { coerceInInt(5, 3, 0) }
        assertEquals(4, maxInt(4, -4))
        assertEquals(-4L, minLong(4, -4))
    }

    @Test
    fun threadLocalRandomSourceGivesThisThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), ThreadLocalRandomSource().createRandom())
    }

    /**
     * Keeps the last result it was resumed with; null means it has not been resumed yet.
     */
    private class Recorder<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    @Test
    fun undispatchedStartsRunInPlaceWithTheCompletionsThreadContext() {
        val local = ThreadLocal<String>()
        // The completion's context carries a thread-local element that sets local to "inside"
        // while the coroutine runs.
        val done = Recorder<String>(local.asContextElement("inside"))
        val read: suspend (String) -> String = { it + local.get() }
        // The block runs at once on this thread, so the result is set before the call returns, and
        // local is null again afterwards.
        read.startCoroutineUndispatched("ran ", done)
        assertEquals("ran inside", done.result!!.getOrThrow())
        assertNull(local.get())

        var suspended: Continuation<Unit>? = null
        val waits = Recorder<Int>()
        val wait: suspend (Int) -> Int = { suspendCoroutine { c -> suspended = c }; it + 1 }
        // The block suspends before it finishes, so there is no result until the stored
        // continuation is resumed; that resumption then completes with 1 + 1 = 2.
        wait.startCoroutineUndispatched(1, waits)
        assertNull(waits.result)
        suspended!!.resumeWith(Result.success(Unit))
        assertEquals(2, waits.result!!.getOrThrow())

        val fails = Recorder<Int>()
        val fail: suspend (Int) -> Int = { throw IllegalStateException("no") }
        // A throw inside the block reaches the completion as a failure instead of escaping the
        // call.
        fail.startCoroutineUndispatched(1, fails)
        assertEquals("no", fails.result!!.exceptionOrNull()!!.message)
    }

    private suspend fun <T> scoped(block: suspend (CoroutineScope) -> T): T = suspendCoroutineUninterceptedOrReturn { caller ->
        val coroutine = l_2(caller.context, caller)
        // suspendCoroutineUninterceptedOrReturn hands back whatever this returns. That is either
        // the value, given to the caller at once, or the suspended marker, in which case the
        // caller is resumed later.
        startUndispatchedResult(coroutine, coroutine, block)
    }

    @Test
    fun scopeCoroutinesGiveTheirResultNowOrWhenTheyAndTheirChildrenFinish() = runBlocking {
        assertEquals(3, scoped { 3 })
        assertEquals(4, scoped { delay(10); 4 })
        var childDone = false
        // The scope returns 5 only after its launched child has finished, so childDone is already
        // true.
        assertEquals(5, scoped { it.launch { delay(10); childDone = true }; 5 })
        assertTrue(childDone)
        // An inner runBlocking is needed because assertThrows takes a plain lambda, in which the
        // outer coroutine cannot suspend.
        val thrown = assertThrows(IllegalStateException::class.java) { runBlocking { scoped { throw IllegalStateException("boom") } } }
        assertEquals("boom", thrown.message)
        assertEquals("recovered from the caller's frames", "boom", thrown.cause?.message)
    }

    @Test
    fun catchingStartsHandAFailedStartToTheCompletion() {
        val refusing = object : CoroutineDispatcher() {
            // Every dispatch throws, so any start that goes through this dispatcher fails before
            // the block runs.
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw IllegalStateException("no thread")
        }
        val started = Recorder<Int>(refusing)
        val block: suspend (Int) -> Int = { it }
        // The throw from dispatch does not leave the call; it reaches the completion as a failure.
        block.startCoroutineCatching(1, started)
        assertTrue(started.result!!.isFailure)

        val resumed = Recorder<Unit>(refusing)
        // createCoroutine gives an unstarted continuation. Resuming it dispatches through
        // refusing, and that failure also ends up in resumed.
        suspend { }.createCoroutine(resumed).resumeUnitCatching(resumed)
        assertTrue(resumed.result!!.isFailure)
    }
}
