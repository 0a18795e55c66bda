// Stand-in for Flutter's method channel (Flutter is a host program that no registry here
// serves): e(handler) sets the handler of the channel's name on the messenger.
package a6;

public class k_2 {
    private final c_2 messenger;
    private final String name;

    public k_2(c_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public interface Handler {
        void a(j_2 call, d_2 result);
    }

    /** The answer to one call: b(value) is success. */
    public interface d_2 {
        /**
         * Only success exists here; Flutter's Result also has error and notImplemented.
         */
        void b(Object value);
    }
}
