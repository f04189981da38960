package com.dalvovia.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android would and sends plugin calls the way native-bridge.js does. */
final class Bridges {
    private static int next;

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String send(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++next);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return callbackId;
    }

    /** Idles every looper until the answer to callbackId is the last script the bridge evaluated. */
    static JSONObject await(MainActivity activity, String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject answer = peek(activity);
            if (answer != null && callbackId.equals(answer.optString("callbackId"))) return answer;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        fail("no answer to " + callbackId);
        return null;
    }

    static JSONObject peek(MainActivity activity) throws Exception {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        return await(activity, send(activity, plugin, method, options));
    }

    private Bridges() {}
}
