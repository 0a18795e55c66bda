/*
 * Loads typefaces for font requests and caches the built ones in a 16-entry LRU cache keyed by
 * createKey. fetchFont does the work: a cache lookup, a family query through c_2.d, statusOf to
 * fold that result into one status, then p.e_2.b to build the typeface. requestFontAsync lets only
 * the first caller per key start a fetch, queuing later callbacks in pendingCallbacks until the
 * callback given to g_2.b drains them. requestFontSync either fetches inline or waits through
 * g_2.c. Both paths report results to callbackHandler.b as an e_3 holding a typeface or a status
 * code.
 */
package v;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class e_2 {
    /**
     * Typefaces are cached under the key built by createKey(), and this cache is shared by the sync
     * and async paths.
     */
    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /**
     * Shared pool used when requestFontAsync gets no executor, and for every timed requestFontSync
     * fetch.
     */
    private static final ExecutorService defaultExecutor = g_2.a("fonts-androidx", 10, 10000);
    /**
     * Guards pendingCallbacks, which maps a key to the callbacks waiting on its one running fetch.
     */
    static final Object lock = new Object();
    /**
     * An entry exists only while a fetch for that key is pending; the callback given to g_2.b
     * removes it before calling the list.
     */
    static final SimpleArrayMap<String, ArrayList<x.a_2<e_3>>> pendingCallbacks = new SimpleArrayMap<>();

    /**
     * The key is the request's d() plus the style, so style 2 appends "-2".
     */
    private static String createKey(d_2 fontRequest, int style) {
        return fontRequest.d() + "-" + style;
    }

    /**
     * Folds a family result into one code. Family status 1 gives -2, and any other nonzero family
     * status gives -3. No fonts gives 1. Otherwise the first font with a nonzero code decides: a
     * negative code becomes -3 and a positive one is kept, so codes {0, 3} give 3 and {0, -5} give
     * -3. All zeros give 0.
     */
    private static int statusOf(f_2.a_2 fontFamilyResult) {
        if (fontFamilyResult.c() != 0) {
            return (fontFamilyResult.c() != 1) ? -3 : -2;
        }
        f_2.b_2[] fonts = fontFamilyResult.b();
        if (fonts == null || fonts.length == 0) {
            return 1;
        }
        for (f_2.b_2 fontInfo : fonts) {
            int resultCode = fontInfo.b();
            if (resultCode != 0) {
                return resultCode < 0 ? -3 : resultCode;
            }
        }
        return 0;
    }

    static e_3 fetchFont(String key, Context context, d_2 fontRequest, int style) {
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            return new e_3(typeface);
        }
        try {
            f_2.a_2 queryFamily = c_2.d(context, fontRequest, null);
            int resultToStatus = statusOf(queryFamily);
            if (resultToStatus != 0) {
                return new e_3(resultToStatus);
            }
            Typeface build = p.e_2.b(context, null, queryFamily.b(), style);
            // Only non-null typefaces are cached, since androidx LruCache rejects null values; a
            // null build becomes status -3.
            if (build != null) {
                typefaceCache.put(key, build);
            }
            return build != null ? new e_3(build) : new e_3(-3);
        } catch (PackageManager.NameNotFoundException e) {
            return new e_3(-1);
        }
    }

    static Typeface requestFontAsync(final Context context, final d_2 fontRequest, final int style, Executor executor, final a_2 callbackHandler) {
        final String key = createKey(fontRequest, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            // On a cache hit the handler runs at once on the calling thread and the typeface is
            // returned directly.
            callbackHandler.b(new e_3(typeface));
            return typeface;
        }
        x.a_2<e_3> resultCallback = new x.a_2<e_3>() {
            @Override
            public void accept(e_3 typefaceResult) {
                if (typefaceResult == null) {
                    typefaceResult = new e_3(-3);
                }
                callbackHandler.b(typefaceResult);
            }
        };
        synchronized (lock) {
            ArrayList<x.a_2<e_3>> arrayList = pendingCallbacks.get(key);
            // A fetch for this key is already pending, so this caller only queues its callback and
            // returns null; its result arrives with the first caller's.
            if (arrayList != null) {
                arrayList.add(resultCallback);
                return null;
            }
            ArrayList<x.a_2<e_3>> callbacks = new ArrayList<>();
            callbacks.add(resultCallback);
            pendingCallbacks.put(key, callbacks);
        }
        Callable<e_3> fetchTask = new Callable<e_3>() {
            public e_3 call() {
                try {
                    return fetchFont(key, context, fontRequest, style);
                } catch (Throwable unused) {
                    // Catching Throwable means the task always yields a result, so waiting
                    // callbacks are still given one when loading throws.
                    return new e_3(-3);
                }
            }
        };
        // With no executor given, the shared pool is used.
        if (executor == null) {
            executor = defaultExecutor;
        }
        g_2.b(executor, fetchTask, new x.a_2<e_3>() {
            public void accept(e_3 typefaceResult) {
                ArrayList<x.a_2<e_3>> arrayList;
                // Removing the entry under the lock before calling back means a later request for
                // the same key starts a new fetch, and the callbacks run outside the lock; a
                // missing entry means nothing is waiting.
                synchronized (lock) {
                    arrayList = pendingCallbacks.get(key);
                    if (arrayList == null) {
                        return;
                    }
                    pendingCallbacks.remove(key);
                }
                for (int i = 0; i < arrayList.size(); i++) {
                    arrayList.get(i).accept(typefaceResult);
                }
            }
        });
        return null;
    }

    /**
     * If timeoutMs is -1, this fetches on the caller's thread. Otherwise it hands the fetch to
     * g_2.c with the shared pool and timeoutMs.
     */
    static Typeface requestFontSync(final Context context, final d_2 fontRequest, a_2 callbackHandler, final int style, int timeoutMs) {
        final String key = createKey(fontRequest, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callbackHandler.b(new e_3(typeface));
            return typeface;
        } else if (timeoutMs == -1) {
            e_3 fetchFontSync = fetchFont(key, context, fontRequest, style);
            callbackHandler.b(fetchFontSync);
            return fetchFontSync.typeface;
        } else {
            Callable<e_3> fetchTask = new Callable<e_3>() {
                public e_3 call() {
                    return fetchFont(key, context, fontRequest, style);
                }
            };
            try {
                e_3 typefaceResult = g_2.c(defaultExecutor, fetchTask, timeoutMs);
                callbackHandler.b(typefaceResult);
                return typefaceResult.typeface;
            } catch (InterruptedException unused) {
                // Interruption while waiting becomes status -3 for the handler and a null return.
                callbackHandler.b(new e_3(-3));
                return null;
            }
        }
    }

    /**
     * Holds a typeface with status 0, or a null typeface with a status code. isSuccess() is true
     * only for status 0.
     */
    static final class e_3 {
        final Typeface typeface;
        final int status;

        e_3(Typeface typeface) {
            this.typeface = typeface;
            this.status = 0;
        }

        e_3(int status) {
            this.typeface = null;
            this.status = status;
        }

        boolean isSuccess() {
            return this.status == 0;
        }
    }
}
