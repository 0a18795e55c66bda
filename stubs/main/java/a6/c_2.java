// Stand-in for Flutter's binary messenger (Flutter is a host program that no registry here
// serves). The host's side calls a method on a named channel with its arguments and gets back
// what the channel's handler answered; that is how the Dart side is played here.
package a6;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private final Map<String, k_2.Handler> handlers = new HashMap<>();

    void setHandler(String channel, k_2.Handler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Calls the method on the channel and gives back what its handler answered, or null when it
     * answered nothing. Throws when no handler is set on the channel.
     */
    public Object invokeMethod(String channel, String method, Map<String, ?> arguments) {
        k_2.Handler handler = handlers.get(channel);
        if (handler == null) throw new IllegalStateException("no handler on channel " + channel);
        Object[] answer = new Object[1];
        // The answer is read as soon as the handler returns, so a reply that comes later is lost;
        // Flutter replies asynchronously.
        handler.a(new j_2(method, arguments), value -> answer[0] = value);
        return answer[0];
    }
}
