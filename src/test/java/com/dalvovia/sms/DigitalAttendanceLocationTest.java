/*
 * Tests the DigitalAttendanceLocation plugin through the bridge: the permission prompt, taking a
 * fix that meets maximumAccuracy, refusing mocked fixes and bad options, and cancelling a waiting
 * request by its requestId. Each test starts a fresh activity, sends getCurrentPosition without
 * waiting, and then answers it by simulating fixes on the shadow LocationManager.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DigitalAttendanceLocationTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Bridges.start().get();
    }

    private String request(JSONObject options) throws Exception {
        return Bridges.send(activity, "DigitalAttendanceLocation", "getCurrentPosition", options);
    }

    private void deliver(Location fix) throws Exception {
        // Pumping first lets the plugin register its location listener, which simulateLocation
        // delivers to.
        Bridges.pump(activity);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void takesAFreshPreciseFixAfterAskingForPermission() throws Exception {
        String call = request(new JSONObject().put("maximumAccuracy", 20).put("requestId", "attendance-1"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Bridges.answerPermissionDialog(activity, true)[0]);
        // 35 m is coarser than the asked 20 m, so the request stays open.
        deliver(Bridges.fix(24.7136, 46.6753, 35f));
        // The second fix then carries wall and elapsed stamps 1.1 s later than the first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100));
        deliver(Bridges.fix(24.7137, 46.6754, 12f));
        // The answer holds the 12 m fix, not the 35 m one.
        JSONObject position = Bridges.await(activity, call).getJSONObject("data");
        assertEquals(24.7137, position.getDouble("latitude"), 1e-9);
        assertEquals(46.6754, position.getDouble("longitude"), 1e-9);
        assertEquals(12.0, position.getDouble("accuracy"), 1e-6);
        assertEquals("gps", position.getString("provider"));
        // Zero because the fix was stamped with the current clocks and the clock did not move
        // before delivery.
        assertEquals(0, position.getLong("age_ms"));
        assertTrue(position.has("timestamp") && position.has("provider_timestamp"));
        assertFalse(position.getBoolean("mocked"));
    }

    @Test
    public void refusesMockedFixesAndBadOptions() throws Exception {
        // Granting up front means no permission dialog opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String call = request(new JSONObject());
        Location mocked = Bridges.fix(24.7136, 46.6753, 5f);
        mocked.setMock(true);
        deliver(mocked);
        assertEquals("MOCK_LOCATION", Bridges.code(Bridges.await(activity, call)));

        // A maximumAccuracy of 0.5 and a requestId with a space are each refused before any fix is
        // awaited.
        assertEquals("LOCATION_OPTIONS_INVALID", Bridges.code(Bridges.await(activity, request(new JSONObject().put("maximumAccuracy", 0.5)))));
        assertEquals("LOCATION_OPTIONS_INVALID", Bridges.code(Bridges.await(activity, request(new JSONObject().put("requestId", "a b")))));
    }

    @Test
    public void cancelEndsTheWaitingRequestWithTheSameId() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String call = request(new JSONObject().put("requestId", "attendance-2"));
        // Pumping registers the request before the cancels arrive.
        Bridges.pump(activity);
        JSONObject other = Bridges.call(activity, "DigitalAttendanceLocation", "cancelCurrentPosition",
                new JSONObject().put("requestId", "attendance-3"));
        // A cancel for a different requestId ends nothing and reports false.
        assertFalse(other.getJSONObject("data").getBoolean("cancelled"));
        JSONObject cancelled = Bridges.call(activity, "DigitalAttendanceLocation", "cancelCurrentPosition",
                new JSONObject().put("requestId", "attendance-2"));
        assertTrue(cancelled.getJSONObject("data").getBoolean("cancelled"));
        // The cancelled request is then answered with LOCATION_CANCELLED.
        assertEquals("LOCATION_CANCELLED", Bridges.code(Bridges.await(activity, call)));
    }
}
