package r7;

import x6.t_2;

/**
 * Each method passes its arguments unchanged to the same-named method of h_2.
 */
public final class g_2 {

	public static n1_2 b(k0_2 scope, a7.g_2 context, m0_2 start, h7.p_2 block, int mask, Object marker) {
		return h_2.b(scope, context, start, block, mask, marker);
	}

	public static final n1_2 a(k0_2 scope, a7.g_2 context, m0_2 start,
			h7.p_2<? super k0_2, ? super a7.d_2<? super t_2>, ? extends Object> block) {
		return h_2.a(scope, context, start, block);
	}
}
