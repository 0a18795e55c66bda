/*
 * Drives MainActivity the way the Flutter side does, by invoking methods on the iamcahnnel channel
 * through the c_2 taken from the activity's engine. A card job starts with doBeginCardAccess, a
 * tap through ShadowCardIsoDep delivers the tag, and checkCardAccsess is polled until it leaves 0;
 * getCardAccsessData then returns the results as a string map. States seen here are 3 when done, 1
 * for a wrong password, 4 for a timeout, 5 for a failed read and 2 after doEndCardAccess. Digests
 * and signatures are checked against IdCard's certificate with the standard Java security classes.
 */
package jp.co.lanritra.iammobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import a6.c_2;
import stubs.card.IdCard;
import stubs.card.ShadowCardIsoDep;

/** Each job through MainActivity's channel, the way the Flutter UI calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class MainActivityTest {

    /**
     * Must match the channel name MainActivity answers on, spelling included.
     */
    private static final String CHANNEL = "iamcahnnel";

    private MainActivity activity;
    private c_2 dart;
    private NfcAdapter adapter;
    /**
     * JUnit builds a new test instance per test, so each test gets a new card; its PIN 1234 and
     * password PASSWORD1 match what begin sends as pass1 and pass2.
     */
    private final IdCard card = new IdCard("123456789018", "山田 太郎", "東京都千代田区1-1",
            "19800101", "1", "1234", "PASSWORD1");

    private void launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        dart = activity.getFlutterEngine().j().k();
        // The adapter that the tests switch reader mode on and tap cards against.
        adapter = ShadowCardIsoDep.nfcAdapter(activity);
    }

    private Object call(String method) {
        return dart.invokeMethod(CHANNEL, method, null);
    }

    private void begin(String personal, String number, String signature, String multi, String data) {
        Map<String, Object> arguments = new HashMap<>();
        // Flags go as strings; TRUE in one test and true in others both count as set.
        arguments.put("pass1", "1234");
        arguments.put("pass2", "PASSWORD1");
        arguments.put("isRequiredPersonalInformation", personal);
        arguments.put("isRequiredMyNumber", number);
        arguments.put("isRequiredSignature", signature);
        arguments.put("multi", multi);
        arguments.put("applicationData", data);
        // No tag reaches the app until doBeginCardAccess has turned reader mode on again.
        adapter.disableReaderMode(activity);
        // doBeginCardAccess answers true at once; the read itself finishes later, which is why
        // read polls.
        assertEquals(true, dart.invokeMethod(CHANNEL, "doBeginCardAccess", arguments));
    }

    /** Taps the card, then polls checkCardAccsess until the state leaves 0 (at most 30 s). */
    private int read(IdCard idCard) throws InterruptedException {
        ShadowCardIsoDep.tap(adapter, idCard);
        return awaitState();
    }

    private int awaitState() throws InterruptedException {
        Object state = call("checkCardAccsess");
        // Stops as soon as the state is not 0, or after 3000 tries of 10 ms; a state still 0 is
        // returned and fails the caller's assertion.
        for (int i = 0; i < 3000 && Integer.valueOf(0).equals(state); i++) {
            Thread.sleep(10);
            state = call("checkCardAccsess");
        }
        return (Integer) state;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> data() {
        return (Map<String, String>) call("getCardAccsessData");
    }

    private static byte[] sha256(String text) throws Exception {
        // Hashes the UTF-8 bytes of the text, the encoding the app's digests are compared against.
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean verifies(String data, String signatureBase64) throws Exception {
        // Checks a Base64 signature as SHA256withRSA over the UTF-8 text, using the public key of
        // IdCard's certificate.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(IdCard.certificate().getPublicKey());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
    }

    @Test
    public void linkLaunchGivesItsQueryAsJson() throws Exception {
        // c has no value and d=1=2 has two equal signs, so both are dropped, leaving a and b, with
        // %20 decoded to a space.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("iammobile://host?a=1&b=x%20y&c&d=1=2")));
        JSONObject parameters = new JSONObject((String) call("getParameter"));
        assertEquals(2, parameters.length());
        assertEquals("1", parameters.getString("a"));
        assertEquals("x y", parameters.getString("b"));

        // clearFlag empties the stored parameters, so getParameter then returns an empty string,
        // not empty JSON.
        assertEquals(true, call("clearFlag"));
        assertEquals("", call("getParameter"));

        // A one-pair query is ignored; a new link with two pairs replaces the parameters.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iammobile://host?only=1")));
        assertEquals("", call("getParameter"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iammobile://host?e=5&f=6")));
        // The JSON keeps the query's order, e then f.
        assertEquals("{\"e\":\"5\",\"f\":\"6\"}", call("getParameter"));
        // A malformed escape drops only its own pair.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iammobile://host?g=%zz&h=8")));
        // The query g=%zz&h=8 counts as two pairs, so it is not ignored even though only h
        // survives.
        assertEquals("{\"h\":\"8\"}", call("getParameter"));
        // Unknown method names get the string unknown instead of an error.
        assertEquals("unknown", call("noSuchMethod"));
    }

    @Test
    public void personalInformation() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        begin("TRUE", "false", "false", "false", "");
        assertEquals(3, read(card));
        // Progress comes back as a Long; an Integer 100 would not equal 100L.
        assertEquals(100L, call("checkCardProgress"));
        Map<String, String> data = data();
        assertEquals("山田 太郎", data.get("name"));
        assertEquals("東京都千代田区1-1", data.get("address"));
        assertEquals("19800101", data.get("birthday"));
        assertEquals("1", data.get("gender"));
        // The signed block is Base64 of a JSON object carrying the same name as the plain field.
        JSONObject signed = new JSONObject(new String(
                Base64.decode(data.get("signedPersonalInformation"), Base64.DEFAULT)));
        assertEquals("山田 太郎", signed.getString("name"));
        // Fields not requested are present as empty strings, not missing.
        assertEquals("", data.get("individualNumber"));
    }

    @Test
    public void individualNumber() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        begin("false", "true", "false", "false", "");
        assertEquals(3, read(card));
        assertEquals("123456789018", data().get("individualNumber"));
    }

    @Test
    public void singleSignature() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        begin("false", "false", "true", "false", "申請データ");
        assertEquals(3, read(card));
        assertEquals(100L, call("checkCardProgress"));
        Map<String, String> data = data();
        // signatureData is the Base64 of the card's certificate, and digest the NO_WRAP Base64 of
        // the SHA-256 of the UTF-8 application data, so it has no line breaks.
        assertArrayEquals(IdCard.certificate().getEncoded(),
                Base64.decode(data.get("signatureData"), Base64.DEFAULT));
        assertEquals(Base64.encodeToString(sha256("申請データ"), Base64.NO_WRAP), data.get("digest"));
        assertTrue(verifies("申請データ", data.get("signatureForSign")));
    }

    @Test
    public void multiSignature() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Multi mode takes a JSON array of objects, each with a data field to sign.
        begin("false", "false", "true", "true", "[{\"data\":\"first\"},{\"data\":\"second\"}]");
        assertEquals(3, read(card));
        Map<String, String> data = data();
        JSONArray digests = new JSONArray(data.get("digests"));
        JSONArray signatures = new JSONArray(data.get("signatureForSigns"));
        String[] items = {"first", "second"};
        assertEquals(2, signatures.length());
        // digests and signatureForSigns follow the input array's order, index by index.
        for (int i = 0; i < items.length; i++) {
            assertEquals(Base64.encodeToString(sha256(items[i]), Base64.NO_WRAP), digests.getString(i));
            assertTrue(verifies(items[i], signatures.getString(i)));
        }
    }

    @Test
    public void wrongPinCountsDownAndABlockedPinStopsBeforeAnyVerify() throws Exception {
        IdCard wrongPin = new IdCard("123456789018", "a", "b", "c", "d", "9999", "PASSWORD1");
        launch(new Intent(Intent.ACTION_MAIN));
        begin("true", "false", "false", "false", "");
        // A wrong PIN ends the read in state 1, and the app reports two tries left.
        assertEquals(1, read(wrongPin));
        assertEquals(2, call("pass1RemainCount"));
        assertEquals(false, call("isUpPassword"));

        wrongPin.pinTries = 0;
        begin("true", "false", "false", "false", "");
        // With the card's tries at zero the read still ends in state 1, while isUpPassword turns
        // true and the count stays at zero.
        assertEquals(1, read(wrongPin));
        assertEquals(0, call("pass1RemainCount"));
        assertEquals(true, call("isUpPassword"));
        assertEquals(0, wrongPin.pinTries);
    }

    @Test
    public void wrongSignaturePasswordCountsDown() throws Exception {
        IdCard wrongPassword = new IdCard("123456789018", "a", "b", "c", "d", "1234", "OTHER-PASS");
        launch(new Intent(Intent.ACTION_MAIN));
        begin("false", "false", "true", "false", "x");
        assertEquals(1, read(wrongPassword));
        // A wrong signature password leaves four tries, and the app's count matches the card's
        // counter.
        assertEquals(4, call("pass2RemainCount"));
        assertEquals(4, wrongPassword.passwordTries);
    }

    @Test
    public void readerTimeoutFailedReadAndEndWhileReading() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A second begin replaces the first's timeout: when that one is due, the read goes on.
        for (int run = 0; run < 2; run++) {
            begin("true", "false", "false", "false", "");
            // Waits up to 10 s for reader mode, so the clock advance comes after begin has
            // switched it on.
            for (int i = 0; i < 1000 && !org.robolectric.Shadows.shadowOf(adapter).isInReaderMode(); i++) Thread.sleep(10);
            // 60001 ms per pass is not enough: after the second pass the state is still 0.
            ShadowSystemClock.advanceBy(Duration.ofMillis(60001));
        }
        // The short real sleep gives anything the clock advance made due time to run before the
        // state is read.
        Thread.sleep(300);
        assertEquals(0, call("checkCardAccsess"));
        // Another 60000 ms puts the second begin 120001 ms back, past its timeout, so the state
        // becomes 4; the timeout is therefore above 60001 ms and at most 120001 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
        assertEquals(4, awaitState());

        card.unreadable = true;
        begin("true", "false", "false", "false", "");
        // A card whose data cannot be read gives state 5.
        assertEquals(5, read(card));

        begin("true", "false", "false", "false", "");
        // Ending during a read returns true and leaves the state at 2.
        assertEquals(true, call("doEndCardAccess"));
        assertEquals(2, call("checkCardAccsess"));
    }
}
