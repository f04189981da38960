/*
 * Unit tests of SchoolBusLocationPolicy's pure rules, each checking values just inside and just
 * outside a limit. refused asserts that a rule throws IllegalArgumentException with a non-empty
 * message, which is the form every refusal in the policy takes.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SchoolBusLocationPolicyTest {
    /**
     * A fixed epoch-millisecond "now" keeps the fix-time checks independent of the real clock.
     */
    private static final long NOW = 1_797_000_000_000L;

    private static void refused(Runnable rule) {
        try {
            rule.run();
            // fail throws an AssertionError, which the catch below does not take, so accepted
            // input fails the test.
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    @Test
    public void credentialsNeedAPositiveTripAndAHeaderSafeToken() {
        // 4096 visible characters is the longest accepted token; 4097 is refused below.
        SchoolBusLocationPolicy.credentials(1, "x".repeat(4096));
        refused(() -> SchoolBusLocationPolicy.credentials(0, "token"));
        refused(() -> SchoolBusLocationPolicy.credentials(1, null));
        refused(() -> SchoolBusLocationPolicy.credentials(1, ""));
        refused(() -> SchoolBusLocationPolicy.credentials(1, "x".repeat(4097)));
        // A space and a newline fall outside the visible ASCII range the token pattern allows.
        refused(() -> SchoolBusLocationPolicy.credentials(1, "two words"));
        refused(() -> SchoolBusLocationPolicy.credentials(1, "line\nbreak"));
    }

    @Test
    public void uploadUriIsAnHttpsUrlUsedAsGiven() {
        assertEquals("https://school.lan:5443/api/bus/location?v=1",
                SchoolBusLocationPolicy.uploadUri("https://school.lan:5443/api/bus/location?v=1").toString());
        for (String bad : new String[] {null, "http://school.lan/x", "https:///x", "https://user@school.lan/x",
                "https://school.lan/x#part", "/api/bus/location", "https://school lan/x"}) {
            refused(() -> SchoolBusLocationPolicy.uploadUri(bad));
        }
    }

    @Test
    public void expiryReadsIsoInstantsAfterNow() {
        long at = SchoolBusLocationPolicy.expiry("2026-12-17T04:20:00Z", 0);
        // iso always prints milliseconds, so the whole-second input comes back with ".000".
        assertEquals("2026-12-17T04:20:00.000Z", SchoolBusLocationPolicy.iso(at));
        assertEquals(at + 123, SchoolBusLocationPolicy.expiry("2026-12-17T04:20:00.123Z", 0));
        // Fractions past three digits are cut off: "123456" counts as 123 ms.
        assertEquals(at + 123, SchoolBusLocationPolicy.expiry("2026-12-17T04:20:00.123456Z", 0));
        // A +03:00 offset is subtracted, so 07:20 local is 04:20Z; below, -04:30 adds 4.5 hours,
        // taking 23:50 on the 16th to 04:20 on the 17th.
        assertEquals(at, SchoolBusLocationPolicy.expiry("2026-12-17T07:20:00+03:00", 0));
        assertEquals(at, SchoolBusLocationPolicy.expiry("2026-12-16T23:50:00-04:30", 0));
        // An instant 1 ms after now is accepted, while one equal to now is refused just below.
        assertEquals(at, SchoolBusLocationPolicy.expiry(SchoolBusLocationPolicy.iso(at), at - 1));
        refused(() -> SchoolBusLocationPolicy.expiry("2026-12-17T04:20:00Z", at));
        // No zone fails the pattern, 30 February fails the non-lenient calendar, and +24:00 fails
        // the hour limit.
        for (String bad : new String[] {null, "2026-12-17T04:20:00", "2026-02-30T00:00:00Z", "2026-12-17T04:20:00+24:00"}) {
            refused(() -> SchoolBusLocationPolicy.expiry(bad, 0));
        }
    }

    @Test
    public void retryDelayDoublesUpToAMinute() {
        assertEquals(2_000L, SchoolBusLocationPolicy.retryDelay(1));
        assertEquals(4_000L, SchoolBusLocationPolicy.retryDelay(2));
        // 2000 shifted left by 5-1=4 gives 32000; for 6 the shift of 5 gives 64000, which the 60 s
        // cap cuts.
        assertEquals(32_000L, SchoolBusLocationPolicy.retryDelay(5));
        assertEquals(60_000L, SchoolBusLocationPolicy.retryDelay(6));
        // The shift is capped at 5, so a huge failure count cannot overflow.
        assertEquals(60_000L, SchoolBusLocationPolicy.retryDelay(Integer.MAX_VALUE));
    }

    @Test
    public void fixesMustBeRecentInRangeAndPrecise() {
        // One minute in nanoseconds, matching MAX_FIX_AGE_MS times 1,000,000.
        long minute = 60_000_000_000L;
        // An age of exactly 60 s is accepted and one nanosecond more is refused; a zero stamp or a
        // stamp after now is refused too.
        assertTrue(SchoolBusLocationPolicy.validElapsedFix(5, minute + 5));
        assertFalse(SchoolBusLocationPolicy.validElapsedFix(5, minute + 6));
        assertFalse(SchoolBusLocationPolicy.validElapsedFix(0, 10));
        assertFalse(SchoolBusLocationPolicy.validElapsedFix(11, 10));

        // Every limit at once: latitude -90, longitude 180, 100 m accuracy and an age of exactly
        // 60 s.
        assertTrue(SchoolBusLocationPolicy.validFix(-90, 180, 100f, NOW - 60_000, NOW));
        // A fix up to 5 s ahead of the clock passes; 5001 ms ahead fails below.
        assertTrue(SchoolBusLocationPolicy.validFix(24.7, 46.7, 5f, NOW + 5_000, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(90.0001, 46.7, 5f, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, -180.0001, 5f, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(Double.NaN, 46.7, 5f, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, 46.7, 0f, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, 46.7, 100.5f, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, 46.7, Float.NaN, NOW, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, 46.7, 5f, NOW + 5_001, NOW));
        assertFalse(SchoolBusLocationPolicy.validFix(24.7, 46.7, 5f, NOW - 60_001, NOW));
    }

    @Test
    public void acquisitionStateFollowsTheServiceRules() {
        assertEquals("idle", SchoolBusLocationPolicy.acquisitionState(false, true, 0, 0, 0, false, null, 1_000));
        assertEquals("disabled", SchoolBusLocationPolicy.acquisitionState(true, false, 0, 0, 0, false, null, 1_000));
        // Started at 1000 with no fix: 29999 ms later is still acquiring, while at 31000 the 30 s
        // limit makes it stale.
        assertEquals("acquiring", SchoolBusLocationPolicy.acquisitionState(true, true, 1_000, 0, 0, false, "WAITING_FOR_GPS", 30_999));
        assertEquals("stale", SchoolBusLocationPolicy.acquisitionState(true, true, 1_000, 0, 0, false, "WAITING_FOR_GPS", 31_000));
        // The fix at 5000 is 60001 ms old at 65001, past the 60 s limit.
        assertEquals("stale", SchoolBusLocationPolicy.acquisitionState(true, true, 0, 5_000, 6_000, false, null, 65_001));
        assertEquals("stale", SchoolBusLocationPolicy.acquisitionState(true, true, 0, 5_000, 0, false, "GPS_STALE", 6_000));
        // At 65000 the fix is exactly 60 s old, not stale, and a pending position outranks the
        // error code.
        assertEquals("pending", SchoolBusLocationPolicy.acquisitionState(true, true, 0, 5_000, 0, true, "NETWORK_UNAVAILABLE", 65_000));
        // Sent at 6000, after the fix at 5000, with no error code gives sharing; an error code
        // such as FIX_REJECTED gives acquiring.
        assertEquals("sharing", SchoolBusLocationPolicy.acquisitionState(true, true, 0, 5_000, 6_000, false, null, 65_000));
        assertEquals("acquiring", SchoolBusLocationPolicy.acquisitionState(true, true, 0, 5_000, 6_000, false, "FIX_REJECTED", 7_000));
    }
}
