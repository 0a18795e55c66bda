package r7;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method forwards its arguments unchanged to the same-named method of JobKt and returns its
 * result if it has one. Java can't call the $default methods, so b and d apply their defaults as
 * they do: mask bit 1 drops the first argument after the receiver.
 */
public final class r1_2 {

	public static CompletableJob b(Job job, int mask, Object marker) {
		return JobKt.Job((mask & 1) != 0 ? null : job);
	}

	public static void d(CoroutineContext context, CancellationException cause, int mask, Object marker) {
		JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
	}

	public static final CompletableJob a(Job job) {
		return JobKt.Job(job);
	}

	public static final void f(Job job) {
		JobKt.ensureActive(job);
	}

	public static final void c(CoroutineContext context, CancellationException cause) {
		JobKt.cancel(context, cause);
	}

	public static final void e(CoroutineContext context) {
		JobKt.ensureActive(context);
	}
}
