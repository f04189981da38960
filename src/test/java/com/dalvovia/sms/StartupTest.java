/*
 * Starts the app's activity and checks that the four plugins are registered and that the WebView's
 * client is a SchoolNetworkWebViewClient. It also checks that SchoolNetwork.getState succeeds and
 * reports an empty servers object on a fresh start.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void appStartsWithItsPluginsAndWebViewClient() throws Exception {
        MainActivity activity = Bridges.start().get();
        for (String plugin : new String[] {"SchoolNetwork", "SchoolPrint", "DigitalAttendanceLocation", "SchoolBusLocation"}) {
            // The plugin name doubles as the failure message.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue(shadowOf(activity.getBridge().getWebView()).getWebViewClient() instanceof SchoolNetworkWebViewClient);

        JSONObject answer = Bridges.call(activity, "SchoolNetwork", "getState", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getJSONObject("servers").length());
    }
}
