// Stand-in for androidx.collection's map (outside code no registry here serves); java.util's
// HashMap does the work.
package m;

import java.util.HashMap;

public class g_2<K, V> extends HashMap<K, V> {
}
