// Stand-in for androidx.collection's LRU cache (outside code no registry here serves): c gets,
// d puts; android.util.LruCache does the work.
package m;

import android.util.LruCache;

public class e_2<K, V> {
    private final LruCache<K, V> cache;

    public e_2(int maxSize) {
        cache = new LruCache<>(maxSize);
    }

    public final V c(K key) {
        return cache.get(key);
    }

    public final V d(K key, V value) {
        return cache.put(key, value);
    }
}
