/*
 * Checks startCoroutineUndispatched on a suspending block with a String receiver. The block runs
 * on the caller's thread with the completion's context installed, here a ThreadLocal value, until
 * its first suspension. The call then returns with that value removed. The result, or an exception
 * thrown before any suspension, reaches the completion, which stores it in outcome.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineStarterTest {
    private val local = ThreadLocal<String>()
    private var outcome: Result<Int>? = null
    /**
     * asContextElement sets local to "in block" while the coroutine runs and restores the earlier
     * value when it leaves.
     */
    private val completion = Continuation<Int>(local.asContextElement("in block")) { outcome = it }

    @Test
    fun runsOnCallerThreadUntilItSuspendsThenResumesCompletionLater() {
        val caller = Thread.currentThread()
        var saved: Continuation<Unit>? = null
        val block: suspend String.() -> Int = {
            assertSame(caller, Thread.currentThread())
            assertEquals("in block", local.get())
            suspendCoroutine<Unit> { saved = it }
            length
        }
        block.startCoroutineUndispatched("abc", completion)
        // outcome is still null: the block suspended, so the call returned before the completion
        // ran.
        assertNull(outcome)
        assertNull(local.get())
        saved!!.resume(Unit)
        // resume runs the rest of the block on this thread, and the length of "abc" gives 3.
        assertEquals(3, outcome!!.getOrThrow())

        val direct: suspend String.() -> Int = { length * 2 }
        direct.startCoroutineUndispatched("abcd", completion)
        assertEquals(8, outcome!!.getOrThrow())
    }

    @Test
    fun throwBeforeFirstSuspensionReachesCompletion() {
        val failure = IllegalStateException("boom")
        val block: suspend String.() -> Int = { throw failure }
        block.startCoroutineUndispatched("x", completion)
        assertSame(failure, outcome!!.exceptionOrNull())
        assertNull(local.get())
    }
}
