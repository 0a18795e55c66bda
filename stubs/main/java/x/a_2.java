// Stand-in for androidx.core's consumer (outside code no registry here serves).
package x;

public interface a_2<T> {
    void accept(T value);
}
