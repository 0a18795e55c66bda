package u7;

import h7.p_2;

import x6.t_2;

public final class d_2 {
    /**
     * Only forwards block to e_2.a and returns its result.
     */
    public static final <T> b_2<T> a(p_2<? super c_2<? super T>, ? super a7.d_2<? super t_2>, ? extends Object> block) {
        return e_2.a(block);
    }
}
