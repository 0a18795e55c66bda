/*
 * Declares two methods, e and h, that each take a b_2.
 */
package s5;

import a6.c_2;

import android.content.Context;

import io.flutter.plugin.platform.h_2;
import io.flutter.view.d_2;

public interface a_2 {

    interface a_3 {}

    /**
     * Holds a Context and six other values fixed at construction. It returns three of them: the
     * Context through a(), the c_2 through b() and the h_2 through c(). The listener parameter has
     * the empty interface type a_3.
     */
    class b_2 {
        private final Context a;
        private final io.flutter.embedding.engine.a_2 b;
        private final c_2 c;
        private final d_2 d;
        private final h_2 e;
        private final a_3 f;
        private final io.flutter.embedding.engine.d_2 g;

        public b_2(Context context,
                   io.flutter.embedding.engine.a_2 engine,
                   c_2 messenger,
                   d_2 textures,
                   h_2 registry,
                   a_3 listener,
                   io.flutter.embedding.engine.d_2 lifecycle) {
            this.a = context;
            this.b = engine;
            this.c = messenger;
            this.d = textures;
            this.e = registry;
            this.f = listener;
            this.g = lifecycle;
        }

        public Context a() { return a; }
        public c_2 b() { return c; }
        public h_2 c() { return e; }
    }

    void e(b_2 binding);
    void h(b_2 binding);
}
