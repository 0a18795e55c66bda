// Stand-in for Flutter's engine (Flutter is a host program that no registry here serves): j()
// gives its Dart executor, whose k() is the messenger that carries the channel calls.
package io.flutter.embedding.engine;

import a6.c_2;

public class a_2 {
    private final Executor executor = new Executor();

    public Executor j() {
        return executor;
    }

    public static class Executor {
        private final c_2 messenger = new c_2();

        public c_2 k() {
            return messenger;
        }
    }
}
