package v;

import android.graphics.Typeface;
import android.os.Handler;

/** Posts a typeface result to the request's callback on the given handler. */
class a_2 {
    private final f_2.c_2 a;
    private final Handler b;

    a_2(f_2.c_2 callback, Handler handler) {
        this.a = callback;
        this.b = handler;
    }

    void b(e_2.e_3 result) {
        if (result.a()) {
            Typeface typeface = result.a;
            b.post(() -> a.b(typeface));
        } else {
            int reason = result.b;
            b.post(() -> a.a(reason));
        }
    }
}
