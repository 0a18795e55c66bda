package s5;

import a6.c_2;

import android.content.Context;

import io.flutter.plugin.platform.h_2;
import io.flutter.view.d_2;

public interface a_2 {

    interface a_3 {}

    /**
     * Holds the seven constructor values. Only the context, messenger and registry can be read,
     * through a(), b() and c().
     */
    class b_2 {
        private final Context context;
        private final io.flutter.embedding.engine.a_2 engine;
        private final c_2 messenger;
        private final d_2 textures;
        private final h_2 registry;
        private final a_3 listener;
        private final io.flutter.embedding.engine.d_2 lifecycle;

        /**
         * All values are stored as given, with no null checks.
         */
        public b_2(Context context,
                   io.flutter.embedding.engine.a_2 engine,
                   c_2 messenger,
                   d_2 textures,
                   h_2 registry,
                   a_3 listener,
                   io.flutter.embedding.engine.d_2 lifecycle) {
            this.context = context;
            this.engine = engine;
            this.messenger = messenger;
            this.textures = textures;
            this.registry = registry;
            this.listener = listener;
            this.lifecycle = lifecycle;
        }

        public Context a() { return context; }
        public c_2 b() { return messenger; }
        public h_2 c() { return registry; }
    }

    void e(b_2 binding);
    void h(b_2 binding);
}
