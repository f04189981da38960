package com.dalvovia.sms;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules of school bus location sharing: which trip credentials, server URLs, expiry times and
 * fixes are usable, how long to wait after failed uploads, and the acquisition state that status
 * reports. Refusals are IllegalArgumentException with a message for the user.
 */
public final class SchoolBusLocationPolicy {
    /** The service drops fixes older than this. */
    public static final long MAX_FIX_AGE_MS = 60_000L;
    /** A fix time may run ahead of the phone's clock by this much. */
    public static final long CLOCK_SKEW_MS = 5_000L;
    /** Coarser fixes cannot place a bus on its road. */
    public static final float MAX_ACCURACY_M = 100f;

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})");

    /** The token goes into an Authorization: Bearer header, so only visible ASCII is allowed. */
    public static void credentials(long tripId, String token) {
        if (tripId <= 0) throw new IllegalArgumentException("رقم الرحلة غير صالح.");
        if (token == null || !token.matches("[\\x21-\\x7e]{1,4096}")) {
            throw new IllegalArgumentException("رمز مشاركة الموقع غير صالح.");
        }
    }

    /** The URL is used as given: an absolute https URL with a host, no user info and no fragment. */
    public static URI uploadUri(String serverUrl) {
        URI uri;
        try {
            uri = new URI(serverUrl);
        } catch (Exception error) {
            throw new IllegalArgumentException("عنوان خادم المدرسة غير صالح.");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("عنوان خادم المدرسة غير صالح.");
        }
        return uri;
    }

    /**
     * Reads an ISO-8601 instant (UTC "Z" or an offset, fractions of a second optional) without
     * java.time, which needs API 26. The instant must be after nowMillis.
     */
    public static long expiry(String expiresAt, long nowMillis) {
        Matcher match = expiresAt == null ? null : ISO.matcher(expiresAt);
        if (match == null || !match.matches()) throw new IllegalArgumentException("موعد انتهاء المشاركة غير صالح.");
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)) - 1,
                Integer.parseInt(match.group(3)), Integer.parseInt(match.group(4)),
                Integer.parseInt(match.group(5)), Integer.parseInt(match.group(6)));
        long millis;
        try {
            millis = calendar.getTimeInMillis();
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("موعد انتهاء المشاركة غير صالح.");
        }
        if (match.group(7) != null) millis += Integer.parseInt((match.group(7) + "00").substring(0, 3));
        String zone = match.group(8);
        if (!zone.equals("Z")) {
            int hours = Integer.parseInt(zone.substring(1, 3));
            int minutes = Integer.parseInt(zone.substring(4, 6));
            if (hours > 23 || minutes > 59) throw new IllegalArgumentException("موعد انتهاء المشاركة غير صالح.");
            long offset = (hours * 60L + minutes) * 60_000L;
            millis -= zone.charAt(0) == '+' ? offset : -offset;
        }
        if (millis <= nowMillis) throw new IllegalArgumentException("انتهت صلاحية مشاركة الموقع. ابدأ الرحلة من جديد.");
        return millis;
    }

    /** UTC ISO-8601 with milliseconds, for example 2026-12-17T04:20:00.000Z. */
    public static String iso(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /** 2 s after the first failed tick, doubling with each further one, at most 60 s. */
    public static long retryDelay(int failures) {
        return Math.min(60_000L, 2_000L << Math.min(Math.max(failures, 1) - 1, 5));
    }

    public static boolean validElapsedFix(long fixElapsedNanos, long nowElapsedNanos) {
        return fixElapsedNanos > 0 && fixElapsedNanos <= nowElapsedNanos
                && nowElapsedNanos - fixElapsedNanos <= MAX_FIX_AGE_MS * 1_000_000L;
    }

    public static boolean validFix(double latitude, double longitude, float accuracy, long fixTimeMillis, long nowMillis) {
        return Double.isFinite(latitude) && latitude >= -90 && latitude <= 90
                && Double.isFinite(longitude) && longitude >= -180 && longitude <= 180
                && Float.isFinite(accuracy) && accuracy > 0 && accuracy <= MAX_ACCURACY_M
                && fixTimeMillis <= nowMillis + CLOCK_SKEW_MS && nowMillis - fixTimeMillis <= MAX_FIX_AGE_MS;
    }

    /**
     * The word status reports: "idle" when not running, "disabled" while location is off,
     * "acquiring" before the first fix (or after the server rejected the newest one), "stale" by
     * the service's rules (no fix 30 s after start, none for 60 s, or GPS_STALE reported),
     * "pending" while a fix waits on the network and "sharing" once the newest fix was accepted.
     */
    public static String acquisitionState(boolean running, boolean locationEnabled, long startedElapsed,
            long lastFixElapsed, long lastSentElapsed, boolean pendingPosition, String errorCode, long nowElapsed) {
        if (!running) return "idle";
        if (!locationEnabled || "LOCATION_DISABLED".equals(errorCode)) return "disabled";
        if (lastFixElapsed <= 0) return nowElapsed - startedElapsed >= 30_000L ? "stale" : "acquiring";
        if (nowElapsed - lastFixElapsed > MAX_FIX_AGE_MS || "GPS_STALE".equals(errorCode)) return "stale";
        if (pendingPosition) return "pending";
        return lastSentElapsed >= lastFixElapsed && errorCode == null ? "sharing" : "acquiring";
    }

    private SchoolBusLocationPolicy() {}
}
