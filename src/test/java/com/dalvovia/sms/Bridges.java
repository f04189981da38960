/*
 * Test helper that drives the app's plugins through the real Capacitor bridge under Robolectric.
 * send posts a plugin message into the WebView's "androidBridge" JavaScript interface and returns
 * its callback id. pump runs the background loopers and then the main looper one task at a time,
 * reading each fromNative script the bridge evaluates into ANSWERS by callback id. await and until
 * repeat pump until the wanted answer or condition appears. The pairing helpers chain
 * inspectOrigin and confirmPair as a user would, and the static ANSWERS, next and last are shared
 * by every caller.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import schoolserver.SchoolServer;

/** Starts MainActivity as Android would and sends plugin calls the way native-bridge.js does. */
final class Bridges {
    /**
     * Answers by callbackId: pump fills it and await removes the entry, so an answer that is never
     * awaited stays here.
     */
    private static final Map<String, JSONObject> ANSWERS = new HashMap<>();
    /**
     * Counter for callback ids; the shown code never resets it, so ids keep growing from cb1.
     */
    private static int next;
    /**
     * The last script seen, compared by reference, so the same String is not parsed twice but a
     * new script with identical text still is.
     */
    private static String last;

    /**
     * The current WebView package is set before setup() runs onCreate, so the bridge sees a
     * WebView with a version while it starts.
     */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible, so the bridge is
        // ready on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String send(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++next);
        // Built like a message from native-bridge.js; the bridge answers it later by evaluating a
        // fromNative script that carries the same callbackId.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return callbackId;
    }

    /** Runs the loopers until the answer to callbackId has come back through the bridge. */
    static JSONObject await(MainActivity activity, String callbackId) throws Exception {
        until(activity, "an answer to " + callbackId, () -> ANSWERS.containsKey(callbackId));
        // Removing the entry hands each answer out once; a second await on the same id would time
        // out.
        return ANSWERS.remove(callbackId);
    }

    /** Runs the loopers until the condition holds, for at most 15 seconds. */
    static void until(MainActivity activity, String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, so moving ShadowSystemClock does not shorten the wait.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            // fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            pump(activity);
            // The short real sleep lets real background threads, such as network I/O, make
            // progress between pumps.
            Thread.sleep(5);
        }
    }

    /** Runs every due task, keeping each answer that the bridge evaluates (the WebView keeps only the last). */
    static void pump(MainActivity activity) throws Exception {
        // Background loopers run first, so tasks they post to the main looper are picked up in the
        // loop below.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The script is read before each main task because the WebView keeps only the latest
        // evaluated script, and one task may evaluate a new one.
        while (true) {
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script != last && script.startsWith("window.Capacitor.fromNative(")) {
                // Strips the prefix and the trailing ")", so "window.Capacitor.fromNative({...})"
                // yields "{...}".
                JSONObject answer = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
                ANSWERS.put(answer.getString("callbackId"), answer);
            }
            last = script;
            // Returns only after a last read of the script once the main looper has nothing due.
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }

    /** Pairs with the server's LAN origin as the user does: inspect, then confirm with its code. */
    static JSONObject pair(MainActivity activity, SchoolServer server) throws Exception {
        JSONObject inspected = call(activity, "SchoolNetwork", "inspectOrigin", new JSONObject().put("origin", server.lanOrigin()));
        // The code from the inspection is sent back unchanged, as a user would read it off and
        // type it in.
        return confirm(activity, server, inspected, inspected.getJSONObject("data").getString("verificationCode"));
    }

    /** Confirms an inspection's pairing with the given verification code. */
    static JSONObject confirm(MainActivity activity, SchoolServer server, JSONObject inspected, String code) throws Exception {
        JSONObject data = inspected.getJSONObject("data");
        // A null code leaves verificationCode out of the options, because org.json's put with a
        // null value removes the key.
        return call(activity, "SchoolNetwork", "confirmPair", new JSONObject().put("inspectionId", data.getString("inspectionId"))
                .put("serverId", server.serverId).put("tlsFingerprint", data.getString("fingerprint"))
                .put("verificationCode", code));
    }

    /** The code of a rejected call. */
    static String code(JSONObject answer) throws Exception {
        // The whole answer is the assertion message, so a call that unexpectedly succeeded shows
        // what came back.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    static boolean answered(String callbackId) {
        // Unlike await, this leaves the answer in place.
        return ANSWERS.containsKey(callbackId);
    }

    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        return await(activity, send(activity, plugin, method, options));
    }

    /** Answers the permission dialog that the app opened, as the user would, and returns what it asked for. */
    static String[] answerPermissionDialog(MainActivity activity, boolean grant) throws Exception {
        // Pumping first lets the plugin reach its permission request before the started activity
        // is read.
        pump(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The grant is recorded before the result is delivered, so permission checks made on the
        // result already see it.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        // Every asked permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // The names are returned so callers can check what was asked, for example that the first
        // is fine location.
        return names;
    }

    /** A fresh GPS fix, as the location provider delivers it. */
    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both stamps come from the current clocks, so the fix has an age of zero by wall time and
        // by elapsed time when created.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private Bridges() {}
}
