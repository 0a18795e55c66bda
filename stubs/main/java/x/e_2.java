// Stand-in for androidx.core's preconditions (outside code no registry here serves).
package x;

import java.util.Objects;

public final class e_2 {
    /** Returns the value; throws NullPointerException when it is null. */
    public static <T> T f(T value) {
        return Objects.requireNonNull(value);
    }
}
