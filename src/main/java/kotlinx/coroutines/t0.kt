/*
 * Defines a runnable task that passes the state from c() to the continuation obtained through b(),
 * either as a value, as a failure, or as the job's cause. run places the resume between the
 * internal y.b and y.a calls on the continuation's context. It then calls taskContext.p() in a
 * finally block and reports anything thrown through the two-argument a. Subclasses supply c() and
 * b().
 */
package kotlinx.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.r2.i_2

// Task that resumes a dispatched continuation with the state it takes.
abstract class t0<in T>(
    @JvmField var g: Int
) : i_2() {

    /**
     * Supplies the state run resumes with. The empty a(takenState, cause) below is the hook run
     * calls when that state is replaced by the job's cause.
     */
    abstract fun c(): Any?
    open fun a(takenState: Any?, cause: Throwable) {}

    /**
     * By default the state is cast unchanged; being open, subclasses can return something else.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> b(state: Any?): T = state as T

    // Cause of an exceptional completion state, otherwise null
    fun a(state: Any?): Throwable? = (state as? s)?.a
    abstract fun b(): Continuation<T>

    final override fun run() {
        val taskContext = f
        var fatalException: Throwable? = null
        try {
            val delegate = b() as q0<T>
            val continuation = delegate.l_3
            val context = continuation.context
            val state = c()
            val oldValue = kotlinx.coroutines.internal.y.b(context, delegate.j)
            try {
                val exception = a(state)
                // The job is looked up only when d2.a accepts g. If a(state) found no exception
                // but job.l() is false, the state goes to the hook and the continuation fails with
                // job.n() instead.
                val job = if (d2.a(g)) context[n1.d_3] else null
                if (exception == null && job != null && !job.l()) {
                    val cause = job.n()
                    a(state, cause)
                    continuation.resumeWith(Result.failure(kotlinx.coroutines.internal.t.a(cause, continuation)))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(kotlinx.coroutines.internal.t.a(exception, continuation)))
                    } else {
                        continuation.resume(b(state))
                    }
                }
            } finally {
                // Runs even when resuming throws, so the value returned by y.b always reaches y.a.
                kotlinx.coroutines.internal.y.a(context, oldValue)
            }
        } catch (e: Throwable) {
            // The exception is kept rather than rethrown, so taskContext.p() still runs and both
            // failures are reported together.
            fatalException = e
        } finally {
            val result = runCatching { taskContext.p() }
            a(fatalException, result.exceptionOrNull())
        }
    }

    /**
     * Reports an exception thrown by the task, or by finishing its task context,
     * to the exception handling of the delegate's context.
     */
    fun a(exception: Throwable?, finallyException: Throwable?) {
        // When both exceptions exist, the one from p() is added as suppressed to the task's
        // exception, which becomes the reported cause.
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            exception.addSuppressed(finallyException)
        }

        val cause = exception ?: finallyException
        val reason = j0("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", cause!!)
        c0.a(b().context, reason)
    }
}
