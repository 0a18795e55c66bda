/*
 * Runs the font-request code of f_2 against FontProviderStub under Robolectric. Each test installs
 * the stub provider into the application context, builds d_2 requests from an authority, a query
 * and one certificate, and checks the results. f_2.b fetches a family directly and f_2.a builds a
 * Typeface from its fonts. f_2.c returns a Typeface or null, and it also reports a Typeface or a
 * failure reason to the one shared callback. Every f_2.c call is followed by answer(), which takes
 * the callback's results in order, so calls and answers must stay paired.
 */
package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.fonts.FontProviderStub;

/** Font requests against the stand-in font provider. */
@RunWith(RobolectricTestRunner.class)
public class FontRequestTest {

    private Context context;
    /**
     * Holds the callback's results in arrival order: Integer reasons from a and Typefaces from b.
     * answer() takes them from the front, so a result nobody reads would be handed to the next
     * check.
     */
    private final List<Object> answers = new ArrayList<>();
    private final f_2.c_2 callback = new f_2.c_2() {
        @Override
        public void a(int reason) {
            answers.add(reason);
        }

        @Override
        public void b(Typeface typeface) {
            answers.add(typeface);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Installed again before every test, because Robolectric gives each test a fresh
        // application.
        FontProviderStub.install(context);
    }

    private static d_2 request(String authority, String query, byte[] certificate) {
        // Wraps the single certificate as one certificate set. The package is always the stub's;
        // only the authority, the query and the certificate vary.
        return new d_2(authority, FontProviderStub.PACKAGE, query, List.of(List.of(certificate)));
    }

    /** Waits for the callback, running the main looper as the app's would (at most 10 s). */
    private Object answer() throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms. Each idle runs what was posted to the main looper,
        // which is where the Handler passed to f_2.c lives.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no result arrived in time, the list is still empty and remove(0) throws
        // IndexOutOfBoundsException, which fails the test.
        return answers.remove(0);
    }

    @Test
    public void fetchesTheFamilyAndMakesATypeface() throws Exception {
        // The family is fetched without the callback. The test expects c() to be 0 and a single
        // font of weight 400, and expects f_2.a to build a Typeface from that array.
        f_2.a_2 family = f_2.b(context, null, request(FontProviderStub.AUTHORITY, FontProviderStub.FAMILY, FontProviderStub.CERTIFICATE));
        assertEquals(0, family.c());
        assertEquals(1, family.b().length);
        assertEquals(400, family.b()[0].e());
        assertNotNull(f_2.a(context, null, family.b()));
    }

    @Test
    public void handsTheTypefaceToTheCallbackAndCachesIt() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        d_2 request = request(FontProviderStub.AUTHORITY, FontProviderStub.FAMILY, FontProviderStub.CERTIFICATE);
        // A blocking call with a 5000 timeout. The Typeface comes back from the call, and answer()
        // then expects the very same instance from the callback.
        Typeface blocking = f_2.c(context, request, 0, true, 5000, handler, callback);
        assertNotNull(blocking);
        assertSame(blocking, answer());
        // Same id: from the cache, at once.
        assertSame(blocking, f_2.c(context, request, 0, false, 0, handler, callback));
        assertSame(blocking, answer());

        d_2 bold = request(FontProviderStub.AUTHORITY, FontProviderStub.FAMILY, FontProviderStub.CERTIFICATE);
        // A fresh request with BOLD style is not served at once. The non-blocking call returns
        // null, and the Typeface arrives later, only through the callback.
        assertEquals(null, f_2.c(context, bold, Typeface.BOLD, false, 0, handler, callback));
        assertNotNull((Typeface) answer());
    }

    @Test
    public void failuresReachTheCallbackAsReasons() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each failing call is read with answer() before the next call is made. That way -2, -1
        // and 1 are each matched to their own request, even though all results share one list.
        f_2.c(context, request(FontProviderStub.AUTHORITY, FontProviderStub.FAMILY, new byte[] {1}), 0, true, -1, handler, callback);
        assertEquals(-2, answer());
        f_2.c(context, request("no.such.authority", FontProviderStub.FAMILY, FontProviderStub.CERTIFICATE), 0, false, 0, handler, callback);
        assertEquals(-1, answer());
        f_2.c(context, request(FontProviderStub.AUTHORITY, "No Such Family", FontProviderStub.CERTIFICATE), 0, true, 5000, handler, callback);
        assertEquals(1, answer());
    }
}
