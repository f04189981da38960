/*
 * Capacitor plugin that gets one fresh, non-mock device location for a JavaScript call, and only
 * while the app's activity is resumed. getCurrentPosition checks the options and stores the call
 * as the single pending request. It then makes sure fine-location permission is granted, asking
 * for it if needed, and that the GPS or network provider is on, opening the system location
 * settings once if not. Last, collect subscribes to both providers. Once a call is pending it ends
 * through resolve or reject, and both run cleanup. All state is touched on the main looper, and
 * delayed tasks and the listener compare a captured generation so they ignore requests that have
 * already ended.
 */
package com.dalvovia.sms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Objects;

@CapacitorPlugin(
    name = "DigitalAttendanceLocation",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        })
    }
)
public class DigitalAttendanceLocationPlugin extends Plugin {
    // Default accuracy limit in meters, used when the call gives no maximumAccuracy; callers may
    // pass 1 to MAX_ACCEPTABLE_ACCURACY.
    private static final double DEFAULT_ACCURACY = 50.0;
    private static final double MAX_ACCEPTABLE_ACCURACY = 10_000.0;
    // Overall deadline counted from getCurrentPosition, so it also covers the permission dialog
    // and the settings screen, not just collection.
    private static final long WAIT_MS = 90_000L;
    // Minimum interval between updates asked of each provider; the distance filter is 0 so updates
    // are not held back by lack of movement.
    private static final long UPDATE_MS = 1_000L;
    // Oldest fix that resolve or the 20 s fallback will accept.
    private static final long MAX_AGE_MS = 30_000L;

    // Every entry point posts onto this handler, so the fields below are only read and written on
    // the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private PluginCall pending;
    private LocationManager manager;
    private LocationListener listener;
    // Bumped when a request starts and by cleanup; timers and the listener capture it and do
    // nothing once it has moved on.
    private long generation;
    private String requestId;
    private double maximumAccuracy;
    // Elapsed-realtime moment collect subscribed; fixes stamped earlier, such as cached ones
    // delivered at once, are dropped.
    private long startedNanos;
    // Most accurate accepted fix of the current collection, used by the 20 s fallback.
    private Location best;

    // Requires RESUMED, so a paused activity, for example behind a system dialog, counts as not
    // visible.
    private boolean visible() {
        return getActivity() != null
            && getActivity().getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.RESUMED);
    }

    // Only the fine permission counts; a coarse-only grant is treated as not allowed.
    private boolean precise() {
        return getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        main.post(() -> {
            // Only one request at a time; a second caller is rejected and the running request is
            // left untouched.
            if (pending != null) {
                call.reject("انتظر انتهاء تحديد الموقع الحالي.", "LOCATION_BUSY");
                return;
            }

            if (!visible()) {
                call.reject("افتح شاشة البصمة الرقمية وأعد المحاولة.", "FOREGROUND_REQUIRED");
                return;
            }

            // Example: 25 passes; 0.5, NaN or 20000 are rejected before any state changes.
            double requestedAccuracy = call.getDouble("maximumAccuracy", DEFAULT_ACCURACY);

            if (!Double.isFinite(requestedAccuracy)
                || requestedAccuracy < 1.0
                || requestedAccuracy > MAX_ACCEPTABLE_ACCURACY) {
                call.reject("إعداد دقة الموقع غير صحيح.", "LOCATION_OPTIONS_INVALID");
                return;
            }

            String nextRequestId = call.getString("requestId");

            // Allows 1 to 80 letters, digits, underscores or hyphens; a missing id is kept as null
            // and then matches only a cancel that also gives no id.
            if (nextRequestId != null && !nextRequestId.matches("[A-Za-z0-9_-]{1,80}")) {
                call.reject("معرّف طلب الموقع غير صحيح.", "LOCATION_OPTIONS_INVALID");
                return;
            }

            requestId = nextRequestId;
            maximumAccuracy = requestedAccuracy;
            pending = call;
            best = null;

            final long token = ++generation;

            // The 90 s deadline only fires if this same call is still pending and no cleanup has
            // bumped generation since.
            main.postDelayed(() -> {
                if (pending == call && generation == token) {
                    reject("انتهت مهلة إعداد الموقع؛ أعد المحاولة.", "LOCATION_TIMEOUT");
                }
            }, WAIT_MS);

            try {
                // With fine permission already granted the dialog is skipped, and the settings
                // screen may still be offered.
                if (precise()) {
                    settings(call, true);
                    return;
                }

                // Capacitor calls locationPermissionResult by this name when the user answers.
                requestPermissionForAlias("location", call, "locationPermissionResult");
            } catch (Exception error) {
                reject("تعذر طلب الموقع. راجع أذونات التطبيق.", "LOCATION_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void cancelCurrentPosition(PluginCall call) {
        main.post(() -> {
            String cancelledRequest = call.getString("requestId");
            // Cancels only when the ids match; the cancel call itself always resolves, with
            // cancelled telling whether anything stopped.
            boolean wasPending = pending != null && Objects.equals(requestId, cancelledRequest);

            if (wasPending) {
                reject("أُلغي طلب الموقع.", "LOCATION_CANCELLED");
            }

            JSObject result = new JSObject();
            result.put("cancelled", wasPending);
            call.resolve(result);
        });
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        main.post(() -> {
            // Ignores results for calls that already ended or were replaced.
            if (call == null || pending != call) return;

            if (!precise()) {
                reject(
                    "اسمح بالموقع الدقيق أثناء استخدام التطبيق ثم أعد المحاولة.",
                    "PRECISE_LOCATION_REQUIRED"
                );

                return;
            }

            // The activity may not be resumed yet right after the permission dialog closes, so
            // this waits for it.
            whenVisible(call, () -> settings(call, true), 0);
        });
    }

    // promptForSystemSettings is true on the first check and false after returning from settings,
    // so the user is sent there at most once per request.
    private void settings(PluginCall call, boolean promptForSystemSettings) {
        if (call == null || pending != call) return;

        manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (manager == null) {
            reject("خدمة الموقع غير متاحة على هذا الجهاز.", "LOCATION_UNAVAILABLE");
            return;
        }

        boolean enabled = false;

        // A provider check that throws leaves enabled false and is handled like a disabled
        // service.
        try {
            enabled =
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!enabled) {
            if (!promptForSystemSettings) {
                reject("فعّل خدمة الموقع ثم أعد تسجيل البصمة.", "LOCATION_DISABLED");
                return;
            }

            try {
                // The screen's result is not read; locationSettingsResult checks the providers
                // again.
                startActivityForResult(
                    call,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    "locationSettingsResult"
                );

                return;
            } catch (Exception error) {
                reject("افتح إعدادات الهاتف وفعّل خدمة الموقع.", "LOCATION_DISABLED");
                return;
            }
        }

        whenVisible(call, this::collect, 0);
    }

    @ActivityCallback
    private void locationSettingsResult(PluginCall call, ActivityResult result) {
        // Rechecks with prompting off, so providers still off now end in LOCATION_DISABLED.
        main.post(() -> whenVisible(call, () -> settings(call, false), 0));
    }

    // Runs the operation once the activity is resumed, retrying every 100 ms; after 30 retries,
    // about 3 s, the request is rejected.
    private void whenVisible(PluginCall call, Runnable operation, int attempts) {
        if (call == null || pending != call) return;

        if (visible()) {
            operation.run();
            return;
        }

        if (attempts >= 30) {
            reject("ارجع لشاشة البصمة وأعد المحاولة.", "FOREGROUND_REQUIRED");
            return;
        }

        main.postDelayed(() -> whenVisible(call, operation, attempts + 1), 100L);
    }

    private void collect() {
        if (pending == null) return;

        if (!visible()) {
            reject("ارجع لشاشة البصمة وأعد المحاولة.", "FOREGROUND_REQUIRED");
            return;
        }

        if (!precise()) {
            reject("اسمح باستخدام الموقع الدقيق.", "PRECISE_LOCATION_REQUIRED");
            return;
        }

        startedNanos = SystemClock.elapsedRealtimeNanos();
        // Captured for both the listener and the 20 s fallback, so updates and timers from an
        // ended collection are ignored.
        final long mine = generation;

        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes that arrive while the activity is not resumed are skipped, not rejected;
                // handleOnPause ends the request in that case.
                if (pending == null || mine != generation || !visible()) return;
                if (location == null) return;

                long nowNanos = SystemClock.elapsedRealtimeNanos();

                // Keeps only fixes taken between subscribing and now on the elapsed-realtime
                // clock.
                if (location.getElapsedRealtimeNanos() < startedNanos
                    || location.getElapsedRealtimeNanos() > nowNanos) {
                    return;
                }

                // A fix without a finite, positive accuracy cannot be compared with the limit, so
                // it is skipped.
                if (!location.hasAccuracy()
                    || !Float.isFinite(location.getAccuracy())
                    || location.getAccuracy() <= 0f) {
                    return;
                }

                // isMock exists from API 31; older releases use isFromMockProvider. One mocked fix
                // rejects the whole request.
                boolean mocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? location.isMock()
                    : location.isFromMockProvider();

                if (mocked) {
                    reject(
                        "لم يتم تسجيل البصمة: الموقع التجريبي غير مقبول.",
                        "MOCK_LOCATION"
                    );

                    return;
                }

                // Keeps its own copy of the most accurate fix so far.
                if (best == null || location.getAccuracy() < best.getAccuracy()) {
                    best = new Location(location);
                }

                // Example: with a limit of 50, a 35 m fix resolves at once, while a 120 m fix is
                // only kept as best.
                if (location.getAccuracy() <= maximumAccuracy) {
                    resolve(location);
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        boolean subscribed = false;

        // Both providers share one listener, and whichever first delivers a fix within the limit
        // wins.
        for (String provider : new String[]{
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(
                        provider,
                        UPDATE_MS,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    );

                    subscribed = true;
                }
            } catch (SecurityException error) {
                reject("لم يتم السماح باستخدام الموقع الدقيق.", "PRECISE_LOCATION_REQUIRED");
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (!subscribed) {
            reject("خدمة الموقع غير متاحة؛ فعّلها ثم أعد المحاولة.", "LOCATION_UNAVAILABLE");
            return;
        }

        // Fallback after 20 s: take best if it is at most 30 s old (ms times 1,000,000 gives
        // nanoseconds), otherwise time out.
        main.postDelayed(() -> {
            if (pending == null || mine != generation) return;

            if (best != null
                && SystemClock.elapsedRealtimeNanos()
                    - best.getElapsedRealtimeNanos() <= MAX_AGE_MS * 1_000_000L) {
                resolve(best);
                return;
            }

            reject("تعذر الحصول على موقع حديث. انتقل لمكان أوضح وأعد المحاولة.", "LOCATION_TIMEOUT");
        }, 20_000L);
    }

    private void resolve(Location location) {
        if (pending == null) return;

        if (!visible()) {
            reject("توقف تحديد الموقع عند مغادرة التطبيق؛ أعد المحاولة.", "FOREGROUND_REQUIRED");
            return;
        }

        // Checked again here because the fallback may hand over a fix taken earlier in collection.
        long ageMilliseconds =
            (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;

        if (ageMilliseconds < 0 || ageMilliseconds > MAX_AGE_MS) {
            reject("تعذر الحصول على موقع حديث.", "LOCATION_TIMEOUT");
            return;
        }

        JSObject payload = new JSObject();
        payload.put("latitude", location.getLatitude());
        payload.put("longitude", location.getLongitude());
        payload.put("accuracy", location.getAccuracy());
        // Wall-clock time of the fix from its age; example: now 1,000,000 ms and age 2,000 ms give
        // 998,000. provider_timestamp is the raw getTime value.
        payload.put("timestamp", System.currentTimeMillis() - ageMilliseconds);
        payload.put("provider_timestamp", location.getTime());
        payload.put("age_ms", ageMilliseconds);
        payload.put("provider", location.getProvider());
        // Mocked fixes were already rejected in the listener, so any fix that reaches here was not
        // flagged.
        payload.put("mocked", false);

        // Kept before cleanup clears pending, so the original call is the one resolved.
        PluginCall call = pending;
        cleanup();
        call.resolve(payload);
    }

    // Safe to call with nothing pending: it still cleans up and just has no call to reject.
    private void reject(String message, String code) {
        PluginCall call = pending;
        cleanup();

        if (call != null) {
            call.reject(message, code);
        }
    }

    private void cleanup() {
        // Invalidates every timer and listener holding the old generation before the fields are
        // cleared.
        generation++;

        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }

        listener = null;
        best = null;
        pending = null;
        requestId = null;
    }

    @Override
    protected void handleOnPause() {
        // Rejects only while subscribed. The permission dialog and settings screen also pause the
        // activity, and listener is still null during those steps, so they carry on.
        if (listener != null) {
            reject(
                "توقف تحديد الموقع عند مغادرة التطبيق؛ أعد المحاولة.",
                "FOREGROUND_REQUIRED"
            );
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Ends any pending request, then drops all queued handler tasks, including the retries and
        // timeouts.
        reject("أُغلق طلب الموقع.", "LOCATION_CANCELLED");
        main.removeCallbacksAndMessages(null);
    }
}
