/*
 * Starts a suspending extension lambda on the current thread without going through a dispatcher.
 * The completion's thread context is installed only while the body runs up to its first
 * suspension. The suppressed visibility checks give access to internal coroutine helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

// Runs the block on the caller's thread until it first suspends; a direct result or failure goes straight to the completion
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>)
{
	val probeCompletion = probeCoroutineCreated(completion)

	val value = try
	{
		val context = completion.context

		val oldThreadContext = updateThreadContext(context, null)

		try
		{
			startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
		}
		finally
		{
			restoreThreadContext(context, oldThreadContext)
		}
	}
	catch (e: Throwable)
	{
		probeCompletion.resumeWith(Result.failure(e))
		return
	}

	// COROUTINE_SUSPENDED means the body will resume the completion itself later, so nothing is
	// delivered here.
	if (value === COROUTINE_SUSPENDED)
	{
		return
	}

	probeCompletion.resumeWith(Result.success(value as T))
}
