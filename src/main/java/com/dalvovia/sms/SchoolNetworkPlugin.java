/*
 * Discovers, checks and pairs school servers for a Capacitor web app, and resolves how to reach a
 * paired server. search broadcasts a nonce over UDP and lists LAN servers that echo it.
 * inspectOrigin captures a server's certificate, fetches and verifies its identity descriptor, and
 * parks the result for two minutes. confirmPair accepts that parked result once the user's code or
 * QR fingerprint matches. resolve races the stored routes of a paired server. Each network method
 * runs through perform, which requires a started activity and allows only one operation at a time
 * on a single worker thread.
 */
package com.dalvovia.sms;

import android.os.SystemClock;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "SchoolNetwork")
public final class SchoolNetworkPlugin extends Plugin {
    /**
     * Body run on the worker thread; a thrown exception's message is used as the error code when
     * it looks like one.
     */
    private interface Operation {
        void run() throws Exception;
    }

    /**
     * Verified result of inspect, held between inspectOrigin and confirmPair; trust is one of
     * "pki", "pinned" or "confirmation-required".
     */
    private static final class Inspection {
        final String id;
        final String origin;
        final String trust;
        final JSONObject descriptor;
        final long expires;

        Inspection(String id, String origin, String trust, JSONObject descriptor) {
            this.id = id;
            this.origin = origin;
            this.trust = trust;
            this.descriptor = descriptor;
            // Uses the monotonic elapsedRealtime clock, so wall-clock changes cannot stretch the
            // two-minute validity.
            this.expires = SystemClock.elapsedRealtime() + 120_000L;
        }
    }

    /**
     * Single thread plus the busy flag means network operations never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Five threads with a queue of ten; resolve submits at most five probes (four LAN plus one
     * public), so each starts at once.
     */
    private final ExecutorService probes = new ThreadPoolExecutor(
            5, 5, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10));
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Insertion order lets eviction drop the oldest inspection first; every access synchronizes on
     * this map.
     */
    private final Map<String, Inspection> inspections = new LinkedHashMap<>();
    /**
     * Volatile so cancelSearch and lifecycle callbacks on other threads can close the socket while
     * search blocks in receive; the closed socket makes receive throw, ending the search.
     */
    private volatile DatagramSocket discoverySocket;

    /**
     * 24 random bytes encode to 32 URL-safe characters without padding; used for discovery and
     * identity requests and as inspection ids.
     */
    private String nonce() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private boolean visible() {
        return getActivity() != null && getActivity().getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Visibility is checked before claiming the busy flag, so a rejected background call never
     * blocks later calls.
     */
    private void perform(PluginCall call, Operation operation) {
        if (!visible()) {
            call.reject("افتح شاشة الاتصال لإكمال ربط المدرسة.", "FOREGROUND_REQUIRED");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            call.reject("انتظر انتهاء فحص الاتصال الحالي.", "NETWORK_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                operation.run();
            } catch (Exception e) {
                String code = e.getMessage();
                // A code must be an uppercase identifier of 3 to 65 characters; a message such as
                // "Socket closed" fails the pattern and is reported as NETWORK_UNAVAILABLE.
                if (code == null || !code.matches("[A-Z][A-Z0-9_]{2,64}")) code = "NETWORK_UNAVAILABLE";
                call.reject(message(code), code);
            } finally {
                // Cleared after the operation returns or throws, so the next call can start even
                // though results are posted to the UI thread.
                busy.set(false);
            }
        });
    }

    /**
     * Maps an error code to Arabic user-facing text; the substring test runs first, so codes such
     * as IDENTITY_UNAVAILABLE, IDENTITY_TOO_LARGE and CERTIFICATE_UNAVAILABLE share one message.
     */
    private String message(String code) {
        if (code.contains("CERTIFICATE") || code.contains("TLS_") || code.contains("IDENTITY")) {
            return "لم تثبت هوية خادم المدرسة أو تغيّرت شهادته. طابق رمز الربط من شاشة الخادم ولا تتجاوز التحذير.";
        }
        if (code.equals("PAIRING_CODE_MISMATCH")) {
            return "رمز التحقق لا يطابق الخادم. انسخه من شاشة الربط على جهاز المدرسة.";
        }
        if (code.equals("INSPECTION_EXPIRED")) return "انتهت مهلة الفحص؛ أعد فحص العنوان ثم تأكيد الربط.";
        if (code.equals("ORIGIN_IDENTITY_CHANGED")) return "هذا العنوان مرتبط بخادم آخر محفوظ. راجع مسؤول المدرسة قبل حذف الربط القديم.";
        return "تعذر إكمال الاتصال. تحقق من تشغيل الخادم والاتصال بالشبكة الصحيحة ثم أعد المحاولة.";
    }

    @PluginMethod
    public void search(PluginCall call) {
        perform(call, () -> {
            // A fresh nonce per search lets the loop drop replies meant for earlier searches.
            String nonce = nonce();
            JSONObject request = new JSONObject();
            request.put("protocol", SchoolNetworkPolicy.DISCOVERY);
            request.put("nonce", nonce);
            byte[] requestBytes = request.toString().getBytes(StandardCharsets.UTF_8);

            // The set collapses a broadcast address shared by several interfaces and keeps
            // interface order.
            LinkedHashSet<InetAddress> targets = new LinkedHashSet<>();
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces whose own address is private IPv4 contribute a directed
                // broadcast target.
                if (!iface.isUp() || iface.isLoopback() || iface.isPointToPoint()) continue;
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    if (broadcast != null && SchoolNetworkPolicy.privateIpv4(
                            address.getAddress().getHostAddress())) {
                        targets.add(broadcast);
                    }
                }
            }
            // Added last, so with eight or more directed targets the send cap below skips this
            // limited broadcast.
            targets.add(InetAddress.getByName("255.255.255.255"));

            JSONArray servers = new JSONArray();
            LinkedHashSet<String> origins = new LinkedHashSet<>();
            long searchStart = SystemClock.elapsedRealtime();
            long deadline = searchStart + 4000L;
            try (DatagramSocket socket = new DatagramSocket()) {
                discoverySocket = socket;
                socket.setBroadcast(true);
                // A 250 ms timeout wakes receive often enough to notice the four-second deadline.
                socket.setSoTimeout(250);
                int sent = 0;
                for (InetAddress target : targets) {
                    // Sends to the first eight targets only.
                    if (++sent > 8) break;
                    try {
                        socket.send(new DatagramPacket(requestBytes, requestBytes.length, target, SchoolNetworkPolicy.DISCOVERY_PORT));
                    } catch (IOException ignored) {
                        // A failed broadcast target is skipped.
                    }
                }
                // Timeouts count as packets too; on a quiet network the four-second deadline ends
                // the loop after about 16 timeouts, well before 256.
                int packets = 0;
                while (SystemClock.elapsedRealtime() < deadline
                        && packets < 256
                        && servers.length() < 16) {
                    // One byte over the limit, so an oversized datagram reports length 8193 and is
                    // rejected instead of looking complete.
                    byte[] buffer = new byte[8192 + 1];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException timeout) {
                        packets += 1;
                        continue;
                    }
                    packets += 1;
                    // Replies must come from the discovery port and a private IPv4 sender.
                    if (packet.getLength() > 8192
                            || packet.getPort() != SchoolNetworkPolicy.DISCOVERY_PORT
                            || !SchoolNetworkPolicy.privateIpv4(packet.getAddress().getHostAddress())) continue;
                    try {
                        JSONObject value = SchoolNetworkPolicy.parseObject(new String(
                                packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
                        // The reply must echo the protocol and this search's nonce and advertise
                        // the expected TLS port.
                        if (!SchoolNetworkPolicy.DISCOVERY.equals(value.optString("protocol"))
                                || !nonce.equals(value.optString("nonce"))
                                || value.optInt("tlsPort") != SchoolNetworkPolicy.TLS_PORT) continue;
                        String serverId = SchoolNetworkPolicy.cleanFingerprint(value.getString("serverId"));
                        // The origin is built from the sender's address, not from anything the
                        // payload claims.
                        String origin = "https://" + packet.getAddress().getHostAddress()
                                + ":" + SchoolNetworkPolicy.TLS_PORT;
                        // Only the first valid reply per sender address is kept.
                        if (!origins.add(origin)) continue;
                        JSONObject item = new JSONObject();
                        item.put("origin", origin);
                        item.put("serverId", serverId);
                        // Marks the entry as unverified: no TLS or identity check has happened
                        // yet.
                        item.put("hint", true);
                        for (String field : new String[]{"schoolName", "serverName"}) {
                            String name = value.optString(field);
                            // Names are cut to 160 characters.
                            if (name.length() > 160) name = name.substring(0, 160);
                            item.put(field, name);
                        }
                        servers.put(item);
                    } catch (Exception ignored) {
                        // Malformed datagrams are discarded.
                    }
                }
            } finally {
                // Cleared even on failure, so a later cancel or stop does not touch this socket.
                discoverySocket = null;
            }
            JSObject result = new JSObject();
            result.put("servers", servers);
            result.put("elapsedMs", SystemClock.elapsedRealtime() - searchStart);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void cancelSearch(PluginCall call) {
        DatagramSocket socket = discoverySocket;
        if (socket != null) socket.close();
        call.resolve();
    }

    /** Captures the server certificate, then aborts the TLS handshake without trusting it. */
    private X509Certificate previewCertificate(String origin, int timeout) throws Exception {
        // The origin needs an explicit port, since uri.getPort() is passed straight to the socket
        // address.
        URI uri = new URI(origin);
        final X509Certificate[] captured = new X509Certificate[1];
        X509TrustManager collector = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Preview only");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only a single-certificate chain is captured; a longer chain leaves nothing, and
                // the handshake error is rethrown below.
                if (chain != null && chain.length == 1) captured[0] = chain[0];
                // Always failing the check aborts the handshake, so no application data is
                // exchanged on this connection.
                throw new CertificateException("Certificate preview terminates the handshake");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{collector}, new SecureRandom());
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeout);
            socket.setSoTimeout(timeout);
            ArrayList<String> protocols = new ArrayList<>();
            for (String protocol : socket.getSupportedProtocols()) {
                // Restricts the handshake to TLS 1.2 and 1.3 among the protocols the platform
                // supports.
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) protocols.add(protocol);
            }
            socket.setEnabledProtocols(protocols.toArray(new String[0]));
            try {
                socket.startHandshake();
            } catch (SSLException expected) {
                // The trust manager's rejection is expected; it is rethrown only when no
                // certificate was captured.
                if (captured[0] == null) throw expected;
            }
        }
        X509Certificate certificate = captured[0];
        if (certificate == null) throw new Exception("CERTIFICATE_UNAVAILABLE");
        // The captured certificate is still validated against the origin and the current time
        // before it is returned for pinning.
        SchoolNetworkPolicy.validateCertificate(
                certificate, origin, null, System.currentTimeMillis());
        return certificate;
    }

    /**
     * Reads the identity body within a deadline and a 32 KiB cap.
     */
    private String body(InputStream stream, long deadline) throws Exception {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            while (true) {
                // Checking interruption before each read lets resolve's cancel(true) stop a losing
                // probe between chunks.
                if (Thread.currentThread().isInterrupted()
                        || SystemClock.elapsedRealtime() >= deadline) {
                    throw new Exception("NETWORK_UNAVAILABLE");
                }
                int read = input.read(chunk);
                if (read == -1) break;
                if (SystemClock.elapsedRealtime() >= deadline) throw new Exception("NETWORK_UNAVAILABLE");
                // Exactly 32768 bytes are allowed; a body one byte longer fails with
                // IDENTITY_TOO_LARGE.
                if (output.size() + read > 32 * 1024) throw new Exception("IDENTITY_TOO_LARGE");
                output.write(chunk, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private Inspection inspect(String origin, int timeout) throws Exception {
        // Triple the per-step timeout bounds only the body read; with 3500 ms that is 10500 ms.
        long deadline = SystemClock.elapsedRealtime() + timeout * 3L;
        String normalizedOrigin = SchoolNetworkPolicy.origin(origin);
        String nonce = nonce();
        SchoolNetworkTrust trust = new SchoolNetworkTrust(getContext());
        // A stored pin for this origin is later compared with the descriptor's serverId.
        JSONObject pinned = trust.findOrigin(normalizedOrigin);
        boolean lan = SchoolNetworkPolicy.lan(normalizedOrigin);
        // LAN origins first have their certificate captured, so the identity request can be pinned
        // to that exact fingerprint; public origins rely on normal PKI validation.
        X509Certificate presented = lan ? previewCertificate(normalizedOrigin, timeout) : null;

        URL url = new URL(normalizedOrigin + "/api/network/identity?nonce=" + nonce);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        JSONObject descriptor;
        try {
            // Redirects are not followed, so a 3xx response fails the status check as
            // IDENTITY_UNAVAILABLE.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Cookie", "");
            if (lan) {
                SchoolNetworkTrust.pinConnection(
                        connection, normalizedOrigin, SchoolNetworkPolicy.fingerprint(presented), null);
            }
            int status = connection.getResponseCode();
            // A 404 from a public origin with no stored pin is reported separately as
            // LEGACY_IDENTITY_UNAVAILABLE.
            if (status == 404 && !lan && pinned == null) throw new Exception("LEGACY_IDENTITY_UNAVAILABLE");
            if (status != 200 || connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new Exception("IDENTITY_UNAVAILABLE");
            }
            X509Certificate certificate = lan
                    ? presented
                    : (X509Certificate) connection.getServerCertificates()[0];
            // The descriptor must match this request's nonce, the origin, the certificate and the
            // current time.
            descriptor = SchoolNetworkPolicy.verifyDescriptor(
                    SchoolNetworkPolicy.parseObject(body(connection.getInputStream(), deadline)),
                    nonce, normalizedOrigin, certificate, System.currentTimeMillis());
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect();
        }
        // An origin already pinned to another server is refused rather than silently re-pointed.
        if (pinned != null && !descriptor.getString("serverId").equals(pinned.getString("serverId"))) {
            throw new Exception("ORIGIN_IDENTITY_CHANGED");
        }
        String serverId = descriptor.getString("serverId");
        boolean known = trust.snapshot().has(serverId);
        // Public origins are "pki"; LAN servers already in the trust store are "pinned"; any other
        // LAN server needs user confirmation.
        String source = !lan ? "pki" : (known ? "pinned" : "confirmation-required");
        // The inspection id is a second fresh nonce, separate from the one sent to the server.
        return new Inspection(nonce(), normalizedOrigin, source, descriptor);
    }

    @PluginMethod
    public void inspectOrigin(PluginCall call) {
        perform(call, () -> {
            // Clamps the timeout to 800..3500 ms, defaulting to 3500; a request for 10000 gives
            // 3500 and one for 100 gives 800.
            int timeout = Math.max(800, Math.min(3500, call.getInt("timeoutMs", 3500)));
            Inspection inspection = inspect(call.getString("origin"), timeout);
            JSONObject descriptor = inspection.descriptor;
            synchronized (inspections) {
                // Expired entries are purged, then the oldest are evicted until fewer than eight
                // remain, so at most eight inspections wait at once.
                inspections.entrySet().removeIf(entry -> entry.getValue().expires
                        < SystemClock.elapsedRealtime());
                while (inspections.size() >= 8) inspections.remove(inspections.keySet().iterator().next());
                inspections.put(inspection.id, inspection);
            }
            JSObject result = new JSObject();
            result.put("inspectionId", inspection.id);
            result.put("origin", inspection.origin);
            result.put("descriptor", descriptor);
            result.put("fingerprint", descriptor.getString("tlsFingerprint"));
            // The verification code derived from the fingerprint is what the user compares against
            // the server's pairing screen.
            result.put("verificationCode", SchoolNetworkPolicy.verificationCode(
                    descriptor.getString("tlsFingerprint")));
            result.put("trust", inspection.trust);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void resolve(PluginCall call) {
        perform(call, () -> {
            // Only an already paired server can be resolved; its stored routes give the candidate
            // origins.
            String serverId = SchoolNetworkPolicy.cleanFingerprint(call.getString("serverId"));
            SchoolNetworkTrust trust = new SchoolNetworkTrust(getContext());
            JSONObject stored = trust.snapshot().optJSONObject(serverId);
            if (stored == null) throw new Exception("SCHOOL_NOT_PAIRED");
            JSONArray routes = stored.getJSONArray("routes");
            LinkedHashSet<String> lan = new LinkedHashSet<>();
            LinkedHashSet<String> publicOrigins = new LinkedHashSet<>();
            for (int index = 0; index < routes.length(); index += 1) {
                String origin = SchoolNetworkPolicy.origin(routes.getJSONObject(index).getString("origin"));
                if (SchoolNetworkPolicy.lan(origin)) {
                    // Keeps at most four distinct LAN origins and one public origin, LAN first.
                    if (lan.size() < 4) lan.add(origin);
                } else if (publicOrigins.size() < 1) publicOrigins.add(origin);
            }
            ArrayList<String> candidates = new ArrayList<>(lan);
            candidates.addAll(publicOrigins);
            if (candidates.isEmpty()) throw new Exception("NETWORK_UNAVAILABLE");
            ExecutorCompletionService<Inspection> completion = new ExecutorCompletionService<>(probes);
            ArrayList<Future<Inspection>> futures = new ArrayList<>();
            long probeDeadline = SystemClock.elapsedRealtime() + 6_000L;
            Inspection selected = null;
            try {
                for (String candidate : candidates) {
                    futures.add(completion.submit(() -> {
                        boolean local = SchoolNetworkPolicy.lan(candidate);
                        // A public probe waits 180 ms when LAN candidates exist, giving LAN routes
                        // a head start.
                        if (!local && !lan.isEmpty()) Thread.sleep(180);
                        // LAN probes get 1200 ms per step and public ones 2500 ms.
                        Inspection inspected = inspect(candidate, local ? 1_200 : 2_500);
                        // A route now answering with a different server is treated as a failed
                        // probe.
                        if (!serverId.equals(inspected.descriptor.getString("serverId"))) {
                            throw new Exception("SCHOOL_IDENTITY_CHANGED");
                        }
                        return inspected;
                    }));
                }
                int remaining = futures.size();
                // Takes probes in completion order until one succeeds, all have failed, or six
                // seconds pass.
                while (remaining > 0 && selected == null) {
                    long millis = probeDeadline - SystemClock.elapsedRealtime();
                    if (millis <= 0) break;
                    Future<Inspection> ready = completion.poll(millis, TimeUnit.MILLISECONDS);
                    if (ready == null) break;
                    remaining -= 1;
                    try {
                        // A failed probe throws ExecutionException here and is skipped.
                        selected = ready.get();
                    } catch (ExecutionException ignored) {
                        // Keep evaluating competing candidates until one validates.
                    }
                }
            } finally {
                // Cancels every probe with interruption, stopping losers that are sleeping or
                // reading.
                for (Future<Inspection> future : futures) future.cancel(true);
            }
            if (selected == null) throw new Exception("NETWORK_UNAVAILABLE");
            // Rechecked because the app may have left the foreground during probing; nothing is
            // stored while hidden.
            if (!visible()) throw new Exception("FOREGROUND_REQUIRED");
            // Records the winning descriptor and origin in the trust store.
            trust.accept(selected.descriptor, selected.origin);
            JSObject result = new JSObject();
            result.put("serverId", serverId);
            result.put("origin", selected.origin);
            result.put("lanUrls", selected.descriptor.getJSONArray("lanUrls"));
            result.put("publicUrl", SchoolNetworkPolicy.publicUrl(selected.descriptor));
            // The WebView's remembered SSL decisions are cleared on the UI thread before the
            // result reaches the web layer.
            getActivity().runOnUiThread(() -> {
                getBridge().getWebView().clearSslPreferences();
                call.resolve(result);
            });
        });
    }

    @PluginMethod
    public void confirmPair(PluginCall call) {
        perform(call, () -> {
            Inspection inspection;
            synchronized (inspections) {
                inspection = inspections.get(call.getString("inspectionId"));
            }
            // Unknown ids and entries past their two minutes both report INSPECTION_EXPIRED.
            if (inspection == null || inspection.expires < SystemClock.elapsedRealtime()) {
                throw new Exception("INSPECTION_EXPIRED");
            }
            String serverId = inspection.descriptor.getString("serverId");
            String fingerprint = inspection.descriptor.getString("tlsFingerprint");
            // The caller must echo the inspected serverId exactly and the same fingerprint after
            // cleaning.
            if (!serverId.equals(call.getString("serverId"))
                    || !fingerprint.equals(SchoolNetworkPolicy.cleanFingerprint(call.getString("tlsFingerprint")))) {
                throw new Exception("IDENTITY_CONFIRMATION_MISMATCH");
            }
            // Pinned and PKI inspections skip the code check; only unknown LAN servers need the QR
            // fingerprint, which takes precedence, or the verification code.
            if (inspection.trust.equals("confirmation-required")) {
                String qr = call.getString("qrFingerprint");
                boolean matches = qr != null
                        ? fingerprint.equals(SchoolNetworkPolicy.cleanFingerprint(qr))
                        : SchoolNetworkPolicy.codeMatches(call.getString("verificationCode"), fingerprint);
                if (!matches) throw new Exception("PAIRING_CODE_MISMATCH");
            }
            if (!visible()) throw new Exception("FOREGROUND_REQUIRED");
            new SchoolNetworkTrust(getContext()).accept(inspection.descriptor, inspection.origin);
            // Removed after acceptance, so the same inspection id cannot confirm twice.
            synchronized (inspections) { inspections.remove(inspection.id); }
            JSObject result = new JSObject();
            result.put("serverId", serverId);
            result.put("origin", inspection.origin);
            result.put("lanUrls", inspection.descriptor.getJSONArray("lanUrls"));
            result.put("publicUrl", SchoolNetworkPolicy.publicUrl(inspection.descriptor));
            getActivity().runOnUiThread(() -> {
                getBridge().getWebView().clearSslPreferences();
                call.resolve(result);
            });
        });
    }

    @PluginMethod
    public void forget(PluginCall call) {
        perform(call, () -> {
            // Trust-store removal runs through perform, so it needs the foreground and waits for
            // no other operation.
            new SchoolNetworkTrust(getContext()).forget(call.getString("serverId"));
            getActivity().runOnUiThread(() -> {
                getBridge().getWebView().clearSslPreferences();
                call.resolve();
            });
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("servers", new SchoolNetworkTrust(getContext()).snapshot());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("تعذرت قراءة الربط المحفوظ.", "TRUST_STORE_INVALID");
        }
    }

    @Override
    protected void handleOnStop() {
        DatagramSocket socket = discoverySocket;
        if (socket != null) socket.close();
    }

    @Override
    protected void handleOnDestroy() {
        DatagramSocket socket = discoverySocket;
        if (socket != null) socket.close();
        // Interrupts running work and rejects later tasks on both pools; pending inspections are
        // dropped.
        worker.shutdownNow();
        probes.shutdownNow();
        synchronized (inspections) { inspections.clear(); }
    }
}
