/*
 * Public entry points for font loading that delegate elsewhere. a builds a typeface from font
 * entries with p.e_2.b, and b runs the family query through v.c_2.d. c wraps the caller's callback
 * and handler in a v.a_2 and picks the blocking or non-blocking path in e_2. The nested a_2 and
 * b_2 are final-field holders for a family result and one font entry, read by e_2.statusOf, and
 * c_2 is the callback type c accepts.
 */
package v;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

public class f_2 {
    public static Typeface a(Context context, CancellationSignal cancellationSignal, b_2[] fontInfoArr) {
        // Style is fixed at 0 here.
        return p.e_2.b(context, cancellationSignal, fontInfoArr, 0);
    }

    public static a_2 b(Context context, CancellationSignal cancellationSignal, d_2 fontRequest) throws PackageManager.NameNotFoundException {
        return v.c_2.d(context, fontRequest, cancellationSignal);
    }

    /**
     * isBlocking selects e_2.requestFontSync, which uses timeoutMs, or e_2.requestFontAsync on the
     * default pool. Either may return null while the result still reaches the callback.
     */
    public static Typeface c(Context context, d_2 fontRequest, int style, boolean isBlocking, int timeoutMs, Handler handler, c_2 fontRequestCallback) {
        // Both paths deliver results through this one v.a_2, built from the caller's callback and
        // handler.
        v.a_2 callbackHandler = new v.a_2(fontRequestCallback, handler);
        return isBlocking ? e_2.requestFontSync(context, fontRequest, callbackHandler, style, timeoutMs) : e_2.requestFontAsync(context, fontRequest, style, null, callbackHandler);
    }

    /**
     * c() is the family status code and b() holds the fonts. e_2.statusOf folds both into a single
     * status.
     */
    public static class a_2 {
        private final b_2[] fonts;
        private final int status;

        @Deprecated
        public a_2(int status, b_2[] fontInfoArr) {
            this.status = status;
            this.fonts = fontInfoArr;
        }

        static a_2 a(int status, b_2[] fontInfoArr) {
            return new a_2(status, fontInfoArr);
        }

        public b_2[] b() {
            return this.fonts;
        }

        public int c() {
            return this.status;
        }
    }

    /**
     * b() returns the i3 argument, which e_2.statusOf reads as the per-font result code.
     */
    public static class b_2 {
        private final boolean d;
        private final int e;
        private final int b;
        private final Uri a;
        private final int c;

        @Deprecated
        public b_2(Uri uri, int i, int i2, boolean italic, int i3) {
            // The uri is stored as returned by x.e_2.f; i comes back from c(), i2 from e() and
            // italic from f().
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
     * Both methods throw NullPointerException through throw null unless a subclass overrides them.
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
