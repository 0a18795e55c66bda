/*
 * Runs one whole card read under Robolectric and prints what each channel method returns.
 * MainActivity is built from a VIEW intent that carries a link. The test then calls the channel
 * methods in the order the UI would, taps a simulated card on the activity's adapter and polls
 * until the read ends. doBeginCardAccess must come before the tap, and the polling must finish
 * before the results are read and doEndCardAccess is called.
 */
package jp.co.lanritra.iammobile;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import a6.c_2;
import stubs.card.IdCard;
import stubs.card.ShadowCardIsoDep;

/**
 * Starts the app under Robolectric as a link would, and plays the Flutter UI's part over the
 * channel: one card read with every flag on. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class Example {

    /**
     * Every call uses this channel name exactly as it is spelled here.
     */
    private static final String CHANNEL = "iamcahnnel";

    @Test
    public void readCard() throws InterruptedException {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iammobile://host?user=taro&session=42"));
        // setup() takes the activity through create, start and resume, so the link intent is in
        // place before getParameter is asked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        NfcAdapter adapter = ShadowCardIsoDep.nfcAdapter(activity);
        c_2 dart = activity.getFlutterEngine().j().k();
        System.out.println("getParameter: " + dart.invokeMethod(CHANNEL, "getParameter", null));

        Map<String, Object> arguments = new HashMap<>();
        // pass1 and pass2 equal the last two values given to the IdCard below.
        arguments.put("pass1", "1234");
        arguments.put("pass2", "PASSWORD1");
        // The flags and multi are sent as the strings "true" and "false", not as Booleans.
        arguments.put("isRequiredPersonalInformation", "true");
        arguments.put("isRequiredMyNumber", "true");
        arguments.put("isRequiredSignature", "true");
        arguments.put("multi", "false");
        arguments.put("applicationData", "An application to sign");
        dart.invokeMethod(CHANNEL, "doBeginCardAccess", arguments);

        // The card is tapped once the reader is on.
        ShadowCardIsoDep.tap(adapter, new IdCard("123456789018", "Taro Yamada",
                "1-1 Chiyoda, Tokyo", "19800101", "1", "1234", "PASSWORD1"));

        Object state = 0;
        Object progress = 0L;
        // The loop runs at most 3000 rounds of 10 ms, about 30 seconds. state starts as Integer 0,
        // so the first round always runs, and the loop stops at the first reply that is not
        // Integer 0.
        for (int i = 0; i < 3000 && Integer.valueOf(0).equals(state); i++) {
            Thread.sleep(10);
            // equals compares type as well as value, so a reply of 0 as a Long, or null, also ends
            // the loop.
            state = dart.invokeMethod(CHANNEL, "checkCardAccsess", null);
            // Progress is read every round, so the value printed is the one from the last round.
            progress = dart.invokeMethod(CHANNEL, "checkCardProgress", null);
        }
        System.out.println("checkCardAccsess: " + state);
        System.out.println("checkCardProgress: " + progress);
        System.out.println("getCardAccsessData: " + dart.invokeMethod(CHANNEL, "getCardAccsessData", null));
        System.out.println("pass1RemainCount: " + dart.invokeMethod(CHANNEL, "pass1RemainCount", null));
        System.out.println("pass2RemainCount: " + dart.invokeMethod(CHANNEL, "pass2RemainCount", null));
        System.out.println("isUpPassword: " + dart.invokeMethod(CHANNEL, "isUpPassword", null));
        // doEndCardAccess comes last, after every result has been read.
        System.out.println("doEndCardAccess: " + dart.invokeMethod(CHANNEL, "doEndCardAccess", null));
    }
}
