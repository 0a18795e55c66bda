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
     * Typefaces are cached under the key built by a(), and this cache is shared by the sync and
     * async paths.
     */
    static final LruCache<String, Typeface> a = new LruCache<>(16);
    private static final ExecutorService b = g_2.a("fonts-androidx", 10, 10000);
    /**
     * Guards d, which maps a key to the callbacks waiting on its one running fetch.
     */
    static final Object c = new Object();
    static final SimpleArrayMap<String, ArrayList<x.a_2<e_3>>> d = new SimpleArrayMap<>();

    /**
     * The key is the request's d() plus the index, so index 2 appends "-2".
     */
    private static String a(d_2 fontRequest, int i) {
        return fontRequest.d() + "-" + i;
    }

    /**
     * Status 0 means success. -2 is used when c() is 1, and -3 for any other nonzero c(). 1 means
     * no fonts. Otherwise the first nonzero font code is returned, with negatives folded to -3.
     */
    private static int b(f_2.a_2 fontFamilyResult) {
        int i = 1;
        if (fontFamilyResult.c() != 0) {
            return (fontFamilyResult.c() != 1) ? -3 : -2;
        }
        f_2.b_2[] fonts = fontFamilyResult.b();
        if (fonts == null || fonts.length == 0) {
            return 1;
        }
        i = 0;
        for (f_2.b_2 fontInfo : fonts) {
            int resultCode = fontInfo.b();
            if (resultCode != 0) {
                return resultCode < 0 ? -3 : resultCode;
            }
        }
        return i;
    }

    /**
     * Only successful typefaces are cached, so failures are fetched again next time.
     */
    static e_3 c(String str, Context context, d_2 fontRequest, int i) {
        Typeface typeface = a.get(str);
        if (typeface != null) {
            return new e_3(typeface);
        }
        try {
            f_2.a_2 queryFamily = c_2.d(context, fontRequest, null);
            int resultToStatus = b(queryFamily);
            if (resultToStatus != 0) {
                return new e_3(resultToStatus);
            }
            Typeface build = p.e_2.b(context, null, queryFamily.b(), i);
            if (build != null) {
                a.put(str, build);
            }
            return build != null ? new e_3(build) : new e_3(-3);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported as status -1.
            return new e_3(-1);
        }
    }

    /**
     * On a cache hit this calls back at once and returns the typeface. Otherwise it returns null
     * and calls back later.
     */
    static Typeface d(final Context context, final d_2 fontRequest, final int i, Executor executor, final a_2 callbackHandler) {
        final String createKey = a(fontRequest, i);
        Typeface typeface = a.get(createKey);
        if (typeface != null) {
            callbackHandler.b(new e_3(typeface));
            return typeface;
        }
        x.a_2<e_3> resultCallback = new x.a_2<e_3>() {
            @Override
            public void accept(e_3 typefaceResult) {
                // A null result is reported as -3, so callbacks never receive null.
                if (typefaceResult == null) {
                    typefaceResult = new e_3(-3);
                }
                callbackHandler.b(typefaceResult);
            }
        };
        synchronized (e_2.c) {
            ArrayList<x.a_2<e_3>> arrayList = e_2.d.get(createKey);
            // A fetch for this key is already running, so this callback joins its waiters instead
            // of starting another fetch.
            if (arrayList != null) {
                arrayList.add(resultCallback);
                return null;
            }
            ArrayList arrayList2 = new ArrayList();
            arrayList2.add(resultCallback);
            e_2.d.put(createKey, arrayList2);
        }
        Callable<e_3> fetchTask = new Callable<e_3>() {
            public e_3 call() {
                try {
                    return e_2.c(createKey, context, fontRequest, i);
                } catch (Throwable unused) {
                    return new e_3(-3);
                }
            }
        };
        // With no executor given, the shared pool b is used.
        if (executor == null) {
            executor = e_2.b;
        }
        g_2.b(executor, fetchTask, new x.a_2<e_3>() {
            public void accept(e_3 typefaceResult) {
                ArrayList arrayList;
                // Removing the key under the lock lets a later request start a fresh fetch. The
                // callbacks then run outside the lock.
                synchronized (e_2.c) {
                    arrayList = e_2.d.get(createKey);
                    if (arrayList == null) {
                        return;
                    }
                    e_2.d.remove(createKey);
                }
                for (int i = 0; i < arrayList.size(); i++) {
                    ((x.a_2) arrayList.get(i)).accept(typefaceResult);
                }
            }
        });
        return null;
    }

    /**
     * If i2 is -1, this fetches on the caller's thread. Otherwise it hands the fetch to g_2.c with
     * b and i2.
     */
    static Typeface e(final Context context, final d_2 fontRequest, a_2 callbackHandler, final int i, int i2) {
        final String createKey = a(fontRequest, i);
        Typeface typeface = a.get(createKey);
        if (typeface != null) {
            callbackHandler.b(new e_3(typeface));
            return typeface;
        } else if (i2 == -1) {
            e_3 fetchFontSync = c(createKey, context, fontRequest, i);
            callbackHandler.b(fetchFontSync);
            return fetchFontSync.a;
        } else {
            Callable<e_3> fetchTask = new Callable<e_3>() {
                public e_3 call() {
                    return e_2.c(createKey, context, fontRequest, i);
                }
            };
            try {
                if (false) {
                    throw (InterruptedException) null;
                }
                e_3 typefaceResult = g_2.c(e_2.b, fetchTask, i2);
                callbackHandler.b(typefaceResult);
                return typefaceResult.a;
            } catch (InterruptedException unused) {
                // Interruption is reported as -3, and the method returns null.
                callbackHandler.b(new e_3(-3));
                return null;
            }
        }
    }

    /**
     * Holds a typeface with status 0, or a null typeface with a status code. a() is true only for
     * status 0.
     */
    static final class e_3 {
        final Typeface a;
        final int b;

        e_3(Typeface typeface) {
            this.a = typeface;
            this.b = 0;
        }

        e_3(int i) {
            this.a = null;
            this.b = i;
        }

        boolean a() {
            return this.b == 0;
        }
    }
}
