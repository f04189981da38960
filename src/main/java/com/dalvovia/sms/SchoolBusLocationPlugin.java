/*
 * Exposes a Capacitor plugin that takes a prepare or start request through a fixed series of
 * checks: fine-location permission, notification permission on Android 13 and later, notification
 * visibility, and the system location switch. A prepare request ends with a readiness snapshot. A
 * start request launches SchoolBusLocationService as a foreground service and waits for the
 * service's ResultReceiver reply. Only one start/prepare request and one settings request can be
 * pending, held in pendingStart and pendingSettings. Every asynchronous step first calls current()
 * to confirm its call still owns the request and, for a start, that the service's command
 * generation is still current. Timers reject stalled calls, and stop and destroy cancel whatever
 * is pending.
 */
package com.dalvovia.sms;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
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

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "SchoolBusLocation",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                ),
                @Permission(
                        alias = "notifications",
                        strings = Manifest.permission.POST_NOTIFICATIONS
                )
        }
)
public class SchoolBusLocationPlugin extends Plugin {
    // Every entry point and callback posts onto this main-looper handler, so the pending fields
    // are only touched on the main thread and need no locking.
    private final Handler main = new Handler(Looper.getMainLooper());
    // The prepare/start call in flight, or null when idle; callbacks and timers compare identity
    // with it to learn whether they still own the request.
    private PluginCall pendingStart;
    private PluginCall pendingSettings;
    // Validated start options, including the token that is removed from the call's own data; null
    // for prepare and after the call settles.
    private Bundle pendingOptions;
    // Command generation from SchoolBusLocationService.newCommand(); a later command or a cancel
    // makes commandCurrent(pendingGeneration) false, which ends this start flow.
    private long pendingGeneration;
    // True while the pending call is a prepare, which stops after the checks and is not tied to a
    // service generation in current().
    private boolean preparing;

    @PluginMethod
    public void prepare(final PluginCall call) {
        main.post(() -> prepareOrStart(call, true));
    }

    @PluginMethod
    public void start(final PluginCall call) {
        main.post(() -> prepareOrStart(call, false));
    }

    // Guards run in order: an existing pending request, then a running service (start only), then
    // the foreground check. Each guard rejects the call directly, before any pending state is set.
    private void prepareOrStart(final PluginCall call, final boolean prepare) {
        if (pendingStart != null || pendingSettings != null) {
            call.reject("يوجد طلب أذونات أو إعدادات قيد التنفيذ.", "START_PENDING");
            return;
        }
        if (!prepare && SchoolBusLocationService.isRunning()) {
            call.reject("البث يعمل بالفعل. أوقفه قبل بدء بث جديد.", "ALREADY_RUNNING");
            return;
        }
        if (!visible()) {
            call.reject("افتح شاشة الرحلة ثم اضغط بدء مشاركة الموقع.", "FOREGROUND_REQUIRED");
            return;
        }
        try {
            // validate throws IllegalArgumentException on bad input, which the catch turns into
            // INVALID_START; at that point pendingStart is not yet this call, so rejectStart only
            // rejects it.
            pendingOptions = prepare ? null : validate(call);
            // The token has already been copied into pendingOptions; the finally block repeats the
            // removal so the token leaves the call data on every path, failures included.
            call.getData().remove("token");
            preparing = prepare;
            pendingStart = call;
            // The generation is taken before any prompt, so a stop or newer command during the
            // prompts makes current() false and abandons this flow.
            if (!prepare) pendingGeneration = SchoolBusLocationService.newCommand();
            // Two-minute watchdog for the whole flow, including time spent in permission dialogs
            // and the settings screen; for a start it also withdraws the service command.
            main.postDelayed(() -> {
                if (call != pendingStart) return;
                if (!preparing) SchoolBusLocationService.cancel(getContext());
                rejectStart(call, "لم يكتمل إعداد الهاتف. ارجع إلى الرحلة وحاول مرة أخرى.", "PREPARE_TIMEOUT");
            }, 120_000);
            // Only fine location counts: a user who grants just coarse location gets the prompt,
            // and the callback then rejects with PRECISE_LOCATION_REQUIRED.
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissionForAlias("location", call, "locationPermissionResult");
            } else {
                requestNotifications(call);
            }
        } catch (IllegalArgumentException error) {
            rejectStart(call, error.getMessage(), "INVALID_START");
        } catch (Exception error) {
            rejectStart(call, "تعذر فتح طلب الأذونات. افتح أذونات التطبيق من إعدادات الهاتف.", "PREPARE_FAILED");
        } finally {
            call.getData().remove("token");
        }
    }

    @PermissionCallback
    private void locationPermissionResult(final PluginCall call) {
        main.post(() -> {
            // Permission results for a call that was cancelled, timed out or superseded are
            // dropped here.
            if (!current(call)) return;
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                rejectStart(call, "اسمح بالموقع الدقيق أثناء استخدام التطبيق. إذا لم يظهر الطلب، افتح أذونات التطبيق من إعداداته.", "PRECISE_LOCATION_REQUIRED");
                return;
            }
            // The activity may still be paused right after the dialog closes, so the next step
            // waits for it to resume.
            whenVisible(call, () -> requestNotifications(call), 0);
        });
    }

    private void requestNotifications(final PluginCall call) {
        if (!current(call)) return;
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices go
        // straight to the settings check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
        } else {
            checkLocationSettings(call, true);
        }
    }

    @PermissionCallback
    private void notificationPermissionResult(final PluginCall call) {
        main.post(() -> {
            if (!current(call)) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                rejectStart(call, "فعّل إشعارات التطبيق لإظهار مشاركة موقع الباص وزر إيقافها.", "NOTIFICATIONS_REQUIRED");
                return;
            }
            whenVisible(call, () -> checkLocationSettings(call, true), 0);
        });
    }

    // requestSettings is true on the first pass and opens the system location screen once; the
    // return path passes false, so location still being off rejects instead of looping.
    private void checkLocationSettings(final PluginCall call, final boolean requestSettings) {
        if (!current(call)) return;
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            rejectStart(call, "اسمح بالموقع الدقيق في أذونات التطبيق ثم أعد المحاولة.", "PRECISE_LOCATION_REQUIRED");
            return;
        }
        SchoolBusLocationService.ensureChannel(getContext());
        if (!SchoolBusLocationService.notificationsVisible(getContext())) {
            rejectStart(call, "فعّل إشعارات مشاركة موقع الباص في إعدادات التطبيق.", "NOTIFICATIONS_REQUIRED");
            return;
        }
        if (!SchoolBusLocationService.locationEnabled(getContext())) {
            if (!requestSettings) {
                rejectStart(call, "خدمة الموقع ما زالت مغلقة. فعّلها في الهاتف ثم اضغط بدء البث.", "LOCATION_DISABLED");
                return;
            }
            try {
                // The screen's result code is ignored; locationSettingsResult re-runs this check
                // against the live state.
                startActivityForResult(call, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "locationSettingsResult");
            } catch (Exception error) {
                rejectStart(call, "افتح إعدادات الهاتف وفعّل خدمة الموقع ثم أعد المحاولة.", "LOCATION_DISABLED");
            }
            return;
        }
        whenVisible(call, () -> {
            // Prepare resolves with snapshot() plus ready:true and clears pending state without
            // starting the service.
            if (preparing) {
                JSObject ready = snapshot();
                ready.put("ready", true);
                pendingStart = null;
                pendingOptions = null;
                call.resolve(ready);
            } else beginService(call);
        }, 0);
    }

    @ActivityCallback
    private void locationSettingsResult(final PluginCall call, final ActivityResult ignored) {
        main.post(() -> {
            if (current(call)) whenVisible(call, () -> checkLocationSettings(call, false), 0);
        });
    }

    // Polls every 100 ms: attempts 0 to 29 each schedule a retry, so after 30 delays (about 3
    // seconds) a still-hidden activity yields FOREGROUND_REQUIRED. current() is rechecked on each
    // retry, so a cancelled flow stops polling.
    private void whenVisible(final PluginCall call, final Runnable action, final int attempts) {
        if (!current(call)) return;
        if (visible()) {
            action.run();
        } else if (attempts < 30) {
            main.postDelayed(() -> whenVisible(call, action, attempts + 1), 100);
        } else {
            rejectStart(call, "ارجع إلى شاشة الرحلة واضغط بدء البث.", "FOREGROUND_REQUIRED");
        }
    }

    private void beginService(final PluginCall call) {
        if (!current(call)) return;
        // Visibility is checked again because whenVisible ran the action on a posted, later tick.
        if (!visible()) {
            rejectStart(call, "ارجع إلى شاشة الرحلة واضغط بدء البث.", "FOREGROUND_REQUIRED");
            return;
        }
        try {
            // Expiry is rechecked against the current time, since prompts may have taken up to two
            // minutes after validate; any exception lands in the catch, which cancels and rejects
            // with START_FAILED.
            SchoolBusLocationPolicy.expiry(pendingOptions.getString("expiresAt"), System.currentTimeMillis());
            // Captured locally so the receiver and the timer compare against this start's
            // generation even after pendingGeneration changes.
            final long generation = pendingGeneration;
            Intent intent = new Intent(getContext(), SchoolBusLocationService.class)
                    .setAction(SchoolBusLocationService.ACTION_START)
                    .putExtra("serverUrl", pendingOptions.getString("serverUrl"))
                    .putExtra("tripId", pendingOptions.getLong("tripId"))
                    .putExtra("token", pendingOptions.getString("token"))
                    .putExtra("expiresAt", pendingOptions.getString("expiresAt"))
                    .putExtra("generation", generation)
                    .putExtra("receiver", new ResultReceiver(main) {
                        @Override
                        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                            // Replies for a superseded call or generation are ignored.
                            if (call != pendingStart || generation != pendingGeneration) return;
                            // A success code (1) that arrives after the command stopped being
                            // current is reported as a cancellation rather than a start.
                            if (resultCode == 1 && !SchoolBusLocationService.commandCurrent(generation)) {
                                rejectStart(call, "تم إلغاء طلب مشاركة الموقع.", "START_CANCELLED");
                                return;
                            }
                            if (resultCode == 1) {
                                pendingStart = null;
                                pendingOptions = null;
                                call.resolve(snapshot());
                            } else {
                                // On failure the service's message and code are passed through,
                                // with generic defaults when the bundle lacks them.
                                rejectStart(call, resultData.getString("message", "تعذر بدء مشاركة الموقع."), resultData.getString("code", "START_FAILED"));
                            }
                        }
                    });
            // From API 26 a foreground service is started with startForegroundService; earlier
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
            else getContext().startService(intent);
            // Twelve-second wait for the service reply. The command is cancelled only if it is
            // still current, then the call is rejected with START_TIMEOUT.
            main.postDelayed(() -> {
                if (call == pendingStart && generation == pendingGeneration) {
                    if (SchoolBusLocationService.commandCurrent(generation)) SchoolBusLocationService.cancel(getContext());
                    rejectStart(call, "لم يستجب نظام الهاتف لبدء البث. حاول مرة أخرى.", "START_TIMEOUT");
                }
            }, 12_000);
        } catch (Exception error) {
            // Any failure while building or sending the intent withdraws the service command.
            SchoolBusLocationService.cancel(getContext());
            rejectStart(call, "تعذر بدء مشاركة الموقع. تحقق من أذونات الهاتف وافتح شاشة الرحلة.", "START_FAILED");
        }
    }

    @PluginMethod
    public void openSettings(final PluginCall call) {
        main.post(() -> {
            // Shares the busy guard with start, so a settings screen cannot open while a start
            // flow is pending, and the reverse also holds.
            if (pendingStart != null || pendingSettings != null) {
                call.reject("يوجد طلب إعدادات قيد التنفيذ.", "START_PENDING");
                return;
            }
            if (!visible()) {
                call.reject("افتح التطبيق لتغيير إعدادات الهاتف.", "FOREGROUND_REQUIRED");
                return;
            }
            // target defaults to "location". For example, "notifications" on API 26 and later
            // opens the app notification page, while below 26 it falls through to the app details
            // page; an unknown value rejects with INVALID_SETTINGS.
            final String target = call.getString("target", "location");
            final Intent intent;
            if ("location".equals(target)) intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            else if ("battery".equals(target)) intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else if ("notifications".equals(target) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            else if ("app".equals(target) || "notifications".equals(target)) intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
            else {
                call.reject("قسم إعدادات الهاتف غير صالح.", "INVALID_SETTINGS");
                return;
            }
            try {
                pendingSettings = call;
                startActivityForResult(call, intent, "settingsResult");
                // settingsResult and this timer each clear pendingSettings first, so whichever
                // runs second finds a mismatch and does nothing.
                main.postDelayed(() -> {
                    if (pendingSettings != call) return;
                    pendingSettings = null;
                    call.reject("انتهت مهلة فتح الإعدادات. ارجع إلى التطبيق.", "SETTINGS_TIMEOUT");
                }, 120_000);
            } catch (Exception error) {
                pendingSettings = null;
                call.reject("افتح إعدادات الهاتف يدويًا لهذا التطبيق.", "SETTINGS_UNAVAILABLE");
            }
        });
    }

    @ActivityCallback
    private void settingsResult(final PluginCall call, final ActivityResult ignored) {
        main.post(() -> {
            // Resolves with a fresh snapshot whatever the result code, so the caller sees the
            // settings as they now are.
            if (call != null && pendingSettings == call) {
                pendingSettings = null;
                call.resolve(snapshot());
            }
        });
    }

    // tripId must be a JSON number that is finite and integral. For example, 42 passes, 42.5 fails
    // because 42.5 != 42, NaN and Infinity fail isFinite, and the string "42" fails instanceof.
    // Exceptions from the policy checks propagate: IllegalArgumentException becomes INVALID_START
    // and anything else becomes PREPARE_FAILED.
    private Bundle validate(final PluginCall call) {
        Object tripValue = call.getData().opt("tripId");
        if (!(tripValue instanceof Number) || !Double.isFinite(((Number) tripValue).doubleValue()) || ((Number) tripValue).doubleValue() != ((Number) tripValue).longValue()) {
            throw new IllegalArgumentException("رقم الرحلة غير صالح.");
        }
        long tripId = ((Number) tripValue).longValue();
        SchoolBusLocationPolicy.credentials(tripId, call.getString("token"));
        SchoolBusLocationPolicy.uploadUri(call.getString("serverUrl"));
        SchoolBusLocationPolicy.expiry(call.getString("expiresAt"), System.currentTimeMillis());
        Bundle options = new Bundle();
        options.putLong("tripId", tripId);
        options.putString("serverUrl", call.getString("serverUrl"));
        options.putString("token", call.getString("token"));
        options.putString("expiresAt", call.getString("expiresAt"));
        return options;
    }

    private boolean visible() {
        // Requires the RESUMED state, so an activity that is paused behind a dialog or settings
        // screen counts as not visible.
        return getActivity() != null && !getActivity().isFinishing() && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private boolean granted(final String permission) {
        return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean current(final PluginCall call) {
        // A prepare only needs call identity; a start also needs its generation to still be
        // current.
        return call != null && call == pendingStart && (preparing || SchoolBusLocationService.commandCurrent(pendingGeneration));
    }

    // Pending state is cleared only when this call owns it, so rejecting some other call leaves
    // the active request untouched; the call is still rejected.
    private void rejectStart(final PluginCall call, final String message, final String code) {
        if (pendingStart == call) {
            pendingStart = null;
            pendingOptions = null;
        }
        if (call != null) call.reject(message, code);
    }

    private void cancelPending() {
        PluginCall start = pendingStart;
        // Both pending calls are rejected with START_CANCELLED.
        if (start != null) rejectStart(start, "تم إلغاء طلب بدء مشاركة الموقع.", "START_CANCELLED");
        PluginCall settings = pendingSettings;
        if (settings != null) {
            pendingSettings = null;
            settings.reject("تم إلغاء طلب الإعدادات.", "START_CANCELLED");
        }
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        main.post(() -> {
            // Pending calls are cancelled before the service, and the snapshot taken afterwards
            // reflects the state after the service's cancel().
            cancelPending();
            SchoolBusLocationService.cancel(getContext());
            call.resolve(snapshot());
        });
    }

    @PluginMethod
    public void status(final PluginCall call) {
        main.post(() -> call.resolve(snapshot()));
    }

    // Merges the service's status bundle with live permission and settings checks. A tripId of
    // zero or less becomes null, empty strings become null through nullable, acquisitionState
    // defaults to "idle", and lastAccuracy is null when absent.
    private JSObject snapshot() {
        Bundle status = SchoolBusLocationService.status();
        JSObject value = new JSObject();
        value.put("running", status.getBoolean("running"));
        value.put("tripId", status.getLong("tripId") > 0 ? status.getLong("tripId") : JSONObject.NULL);
        value.put("lastSentAt", nullable(status.getString("lastSentAt")));
        value.put("lastRecordedAt", nullable(status.getString("lastRecordedAt")));
        value.put("lastError", nullable(status.getString("lastError")));
        value.put("lastErrorCode", nullable(status.getString("lastErrorCode")));
        value.put("pendingPosition", status.getBoolean("pendingPosition"));
        value.put("acquisitionState", status.getString("acquisitionState", "idle"));
        value.put("waitingSince", nullable(status.getString("waitingSince")));
        value.put("provider", nullable(status.getString("provider")));
        value.put("lastAccuracy", status.containsKey("lastAccuracy") ? status.getFloat("lastAccuracy") : JSONObject.NULL);
        value.put("preciseLocationGranted", granted(Manifest.permission.ACCESS_FINE_LOCATION));
        value.put("locationEnabled", SchoolBusLocationService.locationEnabled(getContext()));
        value.put("notificationsEnabled", SchoolBusLocationService.notificationsVisible(getContext()));
        value.put("availableProviders", new JSONArray(SchoolBusLocationService.enabledProviders(getContext())));
        PowerManager power = getContext().getSystemService(PowerManager.class);
        // Reported as false when no PowerManager is available; otherwise true unless the app is
        // exempt from battery optimizations.
        value.put("batteryOptimizationEnabled", power != null && !power.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        return value;
    }

    private Object nullable(final String value) {
        return value == null || value.isEmpty() ? JSONObject.NULL : value;
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            // Computed before cancelPending clears pendingStart. Only an unfinished start cancels
            // the service command; an already running service and a pending prepare are not
            // cancelled here.
            boolean starting = pendingStart != null && !preparing;
            cancelPending();
            if (starting) SchoolBusLocationService.cancel(getContext());
        });
    }
}
