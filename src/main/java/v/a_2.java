/*
 * Hands a font result back on the given handler: on success the typeface is posted to callback.b,
 * and otherwise the status is posted to callback.a.
 */
package v;

import android.graphics.Typeface;
import android.os.Handler;

/** Posts a typeface result to the request's callback on the given handler. */
class a_2 {
    private final f_2.c_2 callback;
    private final Handler handler;

    a_2(f_2.c_2 callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    void b(e_2.e_3 result) {
        if (result.isSuccess()) {
            // The value is read before posting, so the lambda captures the value rather than the
            // result object.
            Typeface typeface = result.typeface;
            handler.post(() -> callback.b(typeface));
        } else {
            int reason = result.status;
            handler.post(() -> callback.a(reason));
        }
    }
}
