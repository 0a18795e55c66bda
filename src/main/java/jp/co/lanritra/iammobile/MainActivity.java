package jp.co.lanritra.iammobile;

import a6.j_2;
import a6.k_2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.nfc.card.NfcCardService;

import io.flutter.embedding.android.d_2;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends d_2 {
    CardSession cardSession = null;

    /**
     * Copies of the last doBeginCardAccess arguments; multiMode also decides whether
     * getCardAccsessData adds the per-entry lists.
     */
    Boolean requiresPersonalInfo = false;
    Boolean requiresMyNumber = false;
    Boolean requiresSignature = false;
    String applicationData = "";
    Boolean multiMode = false;

    /**
     * JSON object built from the last launch URL's query. getParameter returns it, and clearFlag
     * and doBeginCardAccess empty it.
     */
    String urlParams = "";
    String pass1 = "";
    String pass2 = "";
    int pass1RetryLimit = 3;
    int pass2RetryLimit = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("run", "onCreate (URL Launch)");
        // A fresh launch and a new intent to the running activity both go through handleUrl, so
        // the latest URL replaces urlParams whenever it parses.
        handleUrl(getUrlFromIntent(getIntent()));
        Log.d("run", "url Check = " + urlParams);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("run", "onNewIntent (URL Launch)");
        handleUrl(getUrlFromIntent(intent));
        Log.d("run", "url Check = " + urlParams);
    }

    private String getUrlFromIntent(Intent intent) {
        final String action = intent.getAction();
        Log.d("run",String.valueOf(action));
        // Anything other than a VIEW intent carrying data yields an empty string, which handleUrl
        // ignores because it lacks the prefix.
        String url = "";
        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri intentUri = intent.getData();
            if (intentUri != null) {
                url = intentUri.toString();
            }
        }
        return url;
    }

    private void handleMethodCall(j_2 call, k_2.d_2 result) {


        Log.d("methodname", call.a);
        // call.a holds the command name, and each branch passes its reply to result.b; getMessage
        // and firstCheck send no reply.
        if (call.a.equals("getMessage")) {
        } else if (call.a.equals("getParameter")) {
            result.b(urlParams);
        } else if (call.a.equals("firstCheck")) {


        } else if (call.a.equals("clearFlag")) {
            Log.d("methodname", call.a);
            urlParams = "";
            result.b(true);
        } else if (call.a.equals("doBeginCardAccess")) {
       Log.d("test", "doBeginCardAccess start");
            pass1 = call.a("pass1");
            pass2 = call.a("pass2");
            // Flags arrive as strings. Any casing of true turns a flag on, and any other text
            // leaves it off.
            requiresPersonalInfo = "TRUE".equals(((String) call.a("isRequiredPersonalInformation")).toUpperCase());
            requiresMyNumber = "TRUE".equals(((String) call.a("isRequiredMyNumber")).toUpperCase());
            requiresSignature = "TRUE".equals(((String) call.a("isRequiredSignature")).toUpperCase());
            applicationData = call.a("applicationData");
            multiMode = "TRUE".equals(((String) call.a("multi")).toUpperCase());
            urlParams = "";
            // The session is created once and then reused. Its fields are overwritten here, and
            // reset runs only after all of them are copied because it recomputes progressTotal
            // from them.
            if (cardSession == null) {
                cardSession = new CardSession(MainActivity.this);
            }
            cardSession.inputSupportPassword = pass1;
            cardSession.signaturePassword = pass2;
            cardSession.requiresPersonalInfo = requiresPersonalInfo;
            cardSession.requiresMyNumber = requiresMyNumber;
            cardSession.requiresSignature = requiresSignature;
            cardSession.applicationData = applicationData;
            cardSession.multiMode = multiMode;
            cardSession.state = 0;
            cardSession.reset();
            NfcCardService.getInstance().postStartReaderWithTimeout(
                    MainActivity.this, 120000, cardSession);
            Log.d("test", applicationData);
            Log.d("test", "doBeginCardAccess end");
            result.b(true);
        } else if (call.a.equals("doEndCardAccess")) {
            // Only a read still in state 0 is marked as ended with 2, so a finished or failed
            // result is kept for later polling.
            if (cardSession != null &&
                    cardSession.state == 0) {
                cardSession.state = 2;
            }
            NfcCardService.getInstance().postStartReader(MainActivity.this, null);
            result.b(true);
        } else if (call.a.equals("checkCardAccsess")) {
            result.b(cardSession.getState());
        } else if (call.a.equals("checkCardProgress")) {
            // Percentage of finished steps, rounded; 2 of 3 gives 66.67, reported as 67.
            // progressTotal is at least 1 after reset, so the division is defined.
            result.b(Math.round((double) cardSession.progress / cardSession.progressTotal * 100));
        } else if (call.a.equals("getCardAccsessData")) {
            Map<String,String> dataMap = new HashMap<>();
            dataMap.put("retryCounterForInputSupport", Integer.toString(cardSession.inputSupportRetries));
            dataMap.put("retryCounterForSign", Integer.toString(cardSession.signRetries));
            dataMap.put("individualNumber", cardSession.individualNumber);
            dataMap.put("address", cardSession.address);
            dataMap.put("birthday", cardSession.birthday);
            dataMap.put("name", cardSession.name);
            dataMap.put("gender", cardSession.gender);
            dataMap.put("signedPersonalInformation", cardSession.signedPersonalInformation);
            dataMap.put("signatureData", cardSession.signatureData);
            dataMap.put("digest", cardSession.digest);
            dataMap.put("signatureForSign", cardSession.signatureForSign);
            // In multi mode the per-entry digests and card results are added as JSON array
            // strings. They come from the arrays that computeHashes builds, so the read must have
            // reached hashing.
            if (multiMode) {
                JSONArray digests = new JSONArray();
                for (var i = 0; i < cardSession.digests.length; i++) {
                    digests.put(cardSession.digests[i]);
                }
                dataMap.put("digests", digests.toString());
                JSONArray signatureDigests = new JSONArray();
                for (var i = 0; i < cardSession.signatureDigests.length; i++) {
                    signatureDigests.put(cardSession.signatureDigests[i]);
                }
                Log.d("test", Arrays.toString(cardSession.signatureDigests));
                dataMap.put("signatureForSigns", signatureDigests.toString());
            }
            result.b(dataMap);
        } else if (call.a.equals("isUpPassword")) {

            result.b(cardSession.isAnyPasswordLocked());
        } else if (call.a.equals("pass1RemainCount")) {
            result.b(cardSession.inputSupportRetries);
        } else if (call.a.equals("pass2RemainCount")) {
            result.b(cardSession.signRetries);
        } else {
            result.b("unknown");
        }
    }

    /**
     * Called with the engine: plugins are registered first, then handleMethodCall is attached to
     * the channel named iamcahnnel.
     */
    @Override
    public void E(io.flutter.embedding.engine.a_2 flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        Log.d("configureFlutterEngine", "configureFlutterEngine called iamchannel register");
        new k_2(flutterEngine.j().k(), "iamcahnnel")
                .e(
                        (call, result) -> {
                            handleMethodCall(call, result);
                        }
                );
    }

    private void handleUrl(String url) {
        String query;

        if (url.startsWith("iammobile://host?")) {

            query = url.substring(17);
            if (query != null && query.length() > 0) {

                String[] params = query.split("&");
                // At least two &-separated pairs are required; a query with a single pair such as
                // a=b leaves urlParams unchanged.
                if (params != null && params.length > 1) {

                    Map<String, String> dataMap = new HashMap<String, String>();
                    for (int i = 0; i < params.length; i++) {
                        // A pair must split into exactly two parts. "a", "a=" and "a=b=c" are all
                        // dropped, and so is a value with a malformed escape. Only the value is
                        // URL-decoded, and a repeated key keeps its last value.
                        String[] parts = params[i].split("=");
                        if (parts != null && parts.length == 2) {
                            String key = parts[0];
                            String value = null;
                            try {
                                value = URLDecoder.decode(parts[1], "UTF-8");
                                dataMap.put(key, value);
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    // If no pair survives, the previous urlParams is kept rather than cleared.
                    if (dataMap.size() > 0) {
                        urlParams = new JSONObject(dataMap).toString();
                    }

                }

            }
            Log.d("run", "url Check = " + urlParams);
        }
    }
}
