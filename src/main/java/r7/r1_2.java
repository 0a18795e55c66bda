package r7;

import java.util.concurrent.CancellationException;

/**
 * Every method forwards its arguments unchanged to the same-named method of s1_2 and returns its
 * result if it has one.
 */
public final class r1_2 {

	public static w_2 b(n1_2 job, int mask, Object marker) {
		return s1_2.b(job, mask, marker);
	}

	public static void d(a7.g_2 context, CancellationException cause, int mask, Object marker) {
		s1_2.d(context, cause, mask, marker);
	}

	public static final w_2 a(n1_2 job) {
		return s1_2.a(job);
	}

	public static final void f(n1_2 job) {
		s1_2.f(job);
	}

	public static final void c(a7.g_2 context, CancellationException cause) {
		s1_2.c(context, cause);
	}

	public static final void e(a7.g_2 context) {
		s1_2.e(context);
	}
}
