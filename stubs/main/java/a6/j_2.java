// Stand-in for Flutter's method call (Flutter is a host program that no registry here serves):
// a is the method's name, a(key) one of its arguments.
package a6;

import java.util.HashMap;
import java.util.Map;

public class j_2 {
    public final String a;
    private final Map<String, ?> arguments;

    public j_2(String method, Map<String, ?> arguments) {
        this.a = method;
        this.arguments = arguments == null ? new HashMap<>() : arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return (T) arguments.get(key);
    }
}
