/*
 * End-to-end tests of the SchoolBusLocation plugin and SchoolBusLocationService against a local
 * SchoolServer that has trip 42 started with "trip-token". They cover start validation, the
 * permission and settings flow of prepare, fixes posted to the server, status, stopping from a
 * call or from the notification action, and a revoked token. Robolectric does not run started
 * services, so start() takes the intent the plugin handed out and builds the service itself.
 * tearDown destroys that service and closes the server.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolBusLocationTest {
    /**
     * A fixed https URL that passes SchoolBusLocationPolicy.uploadUri.
     */
    private static final String UPLOADS = "https://10.77.0.1:5443/api/bus/location";
    private SchoolServer server;
    private MainActivity activity;
    private Application app;
    /**
     * Set only by start(), so tests that never start sharing leave it null.
     */
    private ServiceController<SchoolBusLocationService> service;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServer(0, "10.77.0.1");
        // Trip 42 is started with "trip-token", so the revoked-token test uses a different token.
        server.startTrip(42, "trip-token");
        activity = Bridges.start().get();
        app = activity.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.close();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Bridges.call(activity, "SchoolBusLocation", method, options);
    }

    private void grantAll() {
        // Notifications are granted too, so a start never stops at a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    private void pairServer() throws Exception {
        // The tests that expect uploads pair with the server before starting.
        assertTrue(Bridges.pair(activity, server).getBoolean("success"));
    }

    private JSONObject startOptions(String token) throws Exception {
        // expiresAt is one hour ahead, so the expiry check passes.
        return new JSONObject().put("tripId", 42).put("token", token).put("serverUrl", UPLOADS)
                .put("expiresAt", SchoolBusLocationPolicy.iso(System.currentTimeMillis() + 3_600_000L));
    }

    /** Starts sharing and does what Android does with the intent handed to startForegroundService. */
    private JSONObject start(String token) throws Exception {
        String started = Bridges.send(activity, "SchoolBusLocation", "start", startOptions(token));
        // Pumping lets the plugin hand its intent to the system before the intent is read.
        Bridges.pump(activity);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SchoolBusLocationService.ACTION_START, intent.getAction());
        // Start id 1 here; the notification's stop intent later arrives as start id 2.
        service = Robolectric.buildService(SchoolBusLocationService.class, intent).create().startCommand(0, 1);
        // The start answer is awaited only after the service has been created and started.
        return Bridges.await(activity, started);
    }

    @Test
    public void sharingPostsFixesToTheServerUntilStopped() throws Exception {
        grantAll();
        pairServer();
        assertTrue(start("trip-token").getJSONObject("data").getBoolean("running"));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // A single action, the one the notification test taps to stop sharing.
        assertEquals(1, shown.actions.length);

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(Bridges.fix(24.7136, 46.6753, 8f));
        // The upload happens off the main looper, so the test waits for the server to see it.
        Bridges.until(activity, "the fix to reach the server", () -> server.received().size() == 1);
        JSONObject posted = server.received().get(0);
        assertEquals(42, posted.getLong("trip_id"));
        // The first fix of a trip carries sequence 1.
        assertEquals(1, posted.getLong("sequence"));
        assertEquals(24.7136, posted.getDouble("latitude"), 1e-9);
        // Waiting until no position is pending lets status report sharing rather than pending.
        Bridges.until(activity, "the upload to be recorded", () -> !SchoolBusLocationService.status().getBoolean("pendingPosition"));

        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        // status reports the same recorded time that the server received.
        assertEquals(posted.getString("recorded_at"), status.getString("lastRecordedAt"));
        assertFalse(status.isNull("lastSentAt"));
        assertEquals("gps", status.getString("provider"));
        assertEquals("sharing", status.getString("acquisitionState"));

        assertFalse(call("stop", new JSONObject()).getJSONObject("data").getBoolean("running"));
        // Stopping sends one more message, the stopped notice.
        Bridges.until(activity, "the stop notice", () -> server.received().size() == 2);
        assertTrue(server.received().get(1).getBoolean("stopped"));
    }

    @Test
    public void notificationStopActionEndsSharing() throws Exception {
        grantAll();
        pairServer();
        start("trip-token");
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The action's PendingIntent holds an intent, delivered to the running service as a new
        // start command, as Android does when the action is tapped.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(call("status", new JSONObject()).getJSONObject("data").getBoolean("running"));
        // With no fix sent, the stop notice is the only message the server gets.
        Bridges.until(activity, "the stop notice", () -> server.received().size() == 1);
    }

    @Test
    public void prepareWalksPermissionsAndSettings() throws Exception {
        // Location is off, so prepare must end by opening the location settings screen.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        String prepared = Bridges.send(activity, "SchoolBusLocation", "prepare", new JSONObject());
        // The first dialog asks for location; the second asks for notifications.
        Bridges.answerPermissionDialog(activity, true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, Bridges.answerPermissionDialog(activity, true)[0]);
        Bridges.pump(activity);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Location is switched on before the settings screen returns, so even a cancelled result
        // leaves prepare ready.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        JSONObject ready = Bridges.await(activity, prepared).getJSONObject("data");
        assertTrue(ready.getBoolean("ready"));
        // Precise location counts as granted because the location dialog was granted.
        assertTrue(ready.getBoolean("preciseLocationGranted"));
    }

    @Test
    public void refusedLocationPermissionStopsTheStart() throws Exception {
        String started = Bridges.send(activity, "SchoolBusLocation", "start", startOptions("trip-token"));
        // Refusing location ends the start with PRECISE_LOCATION_REQUIRED before any service
        // starts.
        Bridges.answerPermissionDialog(activity, false);
        assertEquals("PRECISE_LOCATION_REQUIRED", Bridges.code(Bridges.await(activity, started)));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void invalidStartOptionsAreRefusedBeforeAnythingStarts() throws Exception {
        grantAll();
        // A fractional tripId, a past expiresAt, an http URL and a token with a space each give
        // INVALID_START.
        assertEquals("INVALID_START", Bridges.code(call("start", startOptions("trip-token").put("tripId", 4.5))));
        assertEquals("INVALID_START", Bridges.code(call("start", startOptions("trip-token").put("expiresAt", "2020-01-01T00:00:00Z"))));
        assertEquals("INVALID_START", Bridges.code(call("start", startOptions("trip-token").put("serverUrl", "http://10.77.0.1:5443/api/bus/location"))));
        assertEquals("INVALID_START", Bridges.code(call("start", startOptions("two words"))));
        // None of the refused starts handed an intent to the system.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void revokedTokenEndsTheBroadcast() throws Exception {
        grantAll();
        pairServer();
        start("revoked-token");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(Bridges.fix(24.7136, 46.6753, 8f));
        // The service ends sharing by itself once the server rejects the token.
        Bridges.until(activity, "the broadcast to end", () -> !SchoolBusLocationService.isRunning());
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertEquals("BROADCAST_REVOKED", status.getString("lastErrorCode"));
        // The rejected fix is not stored by the server.
        assertEquals(0, server.received().size());
    }

    @Test
    public void openSettingsOpensTheAskedScreen() throws Exception {
        // Only known targets are opened; "wifi" is refused.
        assertEquals("INVALID_SETTINGS", Bridges.code(call("openSettings", new JSONObject().put("target", "wifi"))));
        String opened = Bridges.send(activity, "SchoolBusLocation", "openSettings", new JSONObject().put("target", "battery"));
        Bridges.pump(activity);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The call resolves after the screen returns, even with a cancelled result.
        assertTrue(Bridges.await(activity, opened).getBoolean("success"));
    }
}
