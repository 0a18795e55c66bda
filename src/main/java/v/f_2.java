package v;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

public class f_2 {
    /**
     * Passes index 0 through to p.e_2.b.
     */
    public static Typeface a(Context context, CancellationSignal cancellationSignal, b_2[] fontInfoArr) {
        return p.e_2.b(context, cancellationSignal, fontInfoArr, 0);
    }

    public static a_2 b(Context context, CancellationSignal cancellationSignal, d_2 fontRequest) throws PackageManager.NameNotFoundException {
        return v.c_2.d(context, fontRequest, cancellationSignal);
    }

    /**
     * isBlocking selects e_2.e, which uses i2, or e_2.d on the default pool. Either may return
     * null while the result still reaches the callback.
     */
    public static Typeface c(Context context, d_2 fontRequest, int i, boolean isBlocking, int i2, Handler handler, c_2 fontRequestCallback) {
        boolean blocking = isBlocking;
        v.a_2 callbackHandler = new v.a_2(fontRequestCallback, handler);
        return blocking ? e_2.e(context, fontRequest, callbackHandler, i, i2) : e_2.d(context, fontRequest, i, null, callbackHandler);
    }

    /**
     * c() is the family status code and b() holds the fonts. e_2.b folds both into a single
     * status.
     */
    public static class a_2 {
        private final b_2[] b;
        private final int a;

        @Deprecated
        public a_2(int i, b_2[] fontInfoArr) {
            this.a = i;
            this.b = fontInfoArr;
        }

        static a_2 a(int i, b_2[] fontInfoArr) {
            return new a_2(i, fontInfoArr);
        }

        public b_2[] b() {
            return this.b;
        }

        public int c() {
            return this.a;
        }
    }

    /**
     * b() returns the i3 argument, which e_2.b reads as the per-font result code.
     */
    public static class b_2 {
        private final boolean d;
        private final int e;
        private final int b;
        private final Uri a;
        private final int c;

        @Deprecated
        public b_2(Uri uri, int i, int i2, boolean italic, int i3) {
            this.a = x.e_2.f(uri);
            this.b = i;
            this.c = i2;
            this.d = italic;
            this.e = i3;
        }

        static b_2 a(Uri uri, int i, int i2, boolean italic, int i3) {
            return new b_2(uri, i, i2, italic, i3);
        }

        public int b() {
            return this.e;
        }

        public int c() {
            return this.b;
        }

        public Uri d() {
            return this.a;
        }

        public int e() {
            return this.c;
        }

        public boolean f() {
            return this.d;
        }
    }

    /**
     * Both methods throw NullPointerException unless a subclass overrides them to receive results.
     */
    public static class c_2 {
        public void a(int i) {
            throw null;
        }

        public void b(Typeface typeface) {
            throw null;
        }
    }
}
