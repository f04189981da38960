/*
 * Records which school servers the user has accepted and the origins each may answer on, then uses
 * that record to pin HTTPS connections. The data is one JSON object string under the key "servers"
 * in private shared preferences, mapping each server id to its names, routes and update time.
 * accept writes entries, forget removes them, and findOrigin and snapshot read them. Every read
 * and write holds the static LOCK. configure looks up a connection's origin, and for a pinned LAN
 * route pinConnection installs checks that accept only the stored fingerprint and server id.
 */
package com.dalvovia.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolNetworkTrust {
    /**
     * Static, so separate instances, each with its own preferences handle on the same file, all
     * serialize through one monitor.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    public SchoolNetworkTrust(Context context) {
        preferences = context.getSharedPreferences("school-network-trust-v1", Context.MODE_PRIVATE);
    }

    private JSONObject read() throws Exception {
        // A missing key reads as an empty object; stored text over 196608 characters is refused.
        String value = preferences.getString("servers", "{}");
        if (value == null || value.length() > 196608) throw new Exception("TRUST_STORE_INVALID");
        return new JSONObject(value);
    }

    /**
     * Returns the first route whose stored origin equals the normalized input, copied and with
     * "serverId" added, or null when none matches. accept refuses an origin already held by a
     * different server, so when all writes go through it, at most one server owns an origin.
     */
    public JSONObject findOrigin(String routeOrigin) throws Exception {
        String normalized = SchoolNetworkPolicy.origin(routeOrigin);
        synchronized (LOCK) {
            JSONObject servers = read();
            Iterator<String> iterator = servers.keys();
            while (iterator.hasNext()) {
                String serverId = iterator.next();
                JSONArray routes = servers.getJSONObject(serverId).getJSONArray("routes");
                for (int i = 0; i < routes.length(); i += 1) {
                    JSONObject route = routes.getJSONObject(i);
                    if (normalized.equals(route.getString("origin"))) {
                        JSONObject result = new JSONObject(route.toString());
                        result.put("serverId", serverId);
                        return result;
                    }
                }
            }
            return null;
        }
    }

    public JSONObject snapshot() throws Exception {
        synchronized (LOCK) { return read(); }
    }

    /**
     * An unknown id still rewrites the store. commit writes synchronously, and a false result
     * becomes an exception.
     */
    public void forget(String serverId) throws Exception {
        String cleanId = SchoolNetworkPolicy.cleanFingerprint(serverId);
        synchronized (LOCK) {
            JSONObject servers = read();
            servers.remove(cleanId);
            if (!preferences.edit().putString("servers", servers.toString()).commit())
                throw new Exception("TRUST_SAVE_FAILED");
        }
    }

    /**
     * Replaces the entry for the descriptor's server id with routes built from firstOrigin,
     * lanUrls and publicUrl, in that order, with duplicates dropped. Routes saved by an earlier
     * accept but absent now are lost. The signature is not checked here.
     */
    public void accept(JSONObject descriptor, String firstOrigin) throws Exception {
        String serverId = SchoolNetworkPolicy.cleanFingerprint(descriptor.getString("serverId"));
        String tlsFingerprint = SchoolNetworkPolicy.cleanFingerprint(descriptor.getString("tlsFingerprint"));
        synchronized (LOCK) {
            JSONObject servers = read();
            // At most 12 servers are stored; updating one already present is still allowed when
            // the store is full.
            if (!servers.has(serverId) && servers.length() >= 12) throw new Exception("TRUST_STORE_FULL");

            LinkedHashSet<String> origins = new LinkedHashSet<String>();
            origins.add(SchoolNetworkPolicy.origin(firstOrigin));
            JSONArray lanUrls = descriptor.getJSONArray("lanUrls");
            for (int i = 0; i < lanUrls.length(); i += 1) origins.add(SchoolNetworkPolicy.origin(lanUrls.getString(i)));
            String publicUrl = SchoolNetworkPolicy.publicUrl(descriptor);
            if (!publicUrl.isEmpty()) origins.add(SchoolNetworkPolicy.origin(publicUrl));

            JSONArray routes = new JSONArray();
            for (String origin : origins) {
                // findOrigin takes LOCK again, which does not block because Java monitors are
                // reentrant. A conflicting owner aborts the whole call before anything is saved.
                JSONObject existing = findOrigin(origin);
                if (existing != null && !serverId.equals(existing.getString("serverId")))
                    throw new Exception("ORIGIN_IDENTITY_CHANGED");
                JSONObject route = new JSONObject();
                route.put("origin", origin);
                // LAN origins keep the TLS fingerprint for pinning; all others are marked "pki"
                // and store no pin.
                route.put("mode", SchoolNetworkPolicy.lan(origin) ? "pinned-lan" : "pki");
                if (SchoolNetworkPolicy.lan(origin)) route.put("fingerprint", tlsFingerprint);
                routes.put(route);
            }
            JSONObject identity = new JSONObject();
            identity.put("serverName", descriptor.optString("serverName"));
            identity.put("schoolName", descriptor.optString("schoolName"));
            identity.put("routes", routes);
            identity.put("updatedAt", System.currentTimeMillis());
            servers.put(serverId, identity);
            if (!preferences.edit().putString("servers", servers.toString()).commit())
                throw new Exception("TRUST_SAVE_FAILED");
        }
    }

    /**
     * Trusts a leaf certificate for a stored origin only when that route is "pinned-lan" and the
     * certificate passes validateCertificate with the stored fingerprint. The SHA-256 of its
     * public key must also equal the stored server id. Any exception becomes false.
     */
    public boolean accepts(String runtimeOrigin, X509Certificate leaf) {
        try {
            JSONObject existing = findOrigin(runtimeOrigin);
            if (existing == null || !"pinned-lan".equals(existing.optString("mode"))) return false;
            SchoolNetworkPolicy.validateCertificate(leaf, runtimeOrigin, existing.getString("fingerprint"), System.currentTimeMillis());
            return existing.getString("serverId").equals(SchoolNetworkPolicy.serverId(leaf.getPublicKey().getEncoded()));
        } catch (Exception error) {
            return false;
        }
    }

    public static void pinConnection(HttpsURLConnection connection, String expectedOrigin,
                              String expectedFingerprint, String expectedServerId) throws Exception {
        String origin = SchoolNetworkPolicy.origin(expectedOrigin);
        if (!SchoolNetworkPolicy.lan(origin)) throw new Exception("LAN_CERTIFICATE_ONLY");
        String pinnedFingerprint = SchoolNetworkPolicy.cleanFingerprint(expectedFingerprint);
        // Trusts only the single self-signed certificate pinned for this LAN origin.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException { throw new CertificateException("Client authentication unsupported"); }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try {
                    // The server must present exactly one certificate; a chain that includes
                    // intermediates fails.
                    if (chain == null || chain.length != 1) throw new Exception("INVALID_CERTIFICATE_CHAIN");
                    SchoolNetworkPolicy.validateCertificate(chain[0], origin, pinnedFingerprint, System.currentTimeMillis());
                    // A null expectedServerId skips the key check, leaving only the fingerprint
                    // pin.
                    if (expectedServerId != null &&
                            !expectedServerId.equals(SchoolNetworkPolicy.serverId(chain[0].getPublicKey().getEncoded()))) {
                        throw new Exception("TLS_IDENTITY_MISMATCH");
                    }
                } catch (Exception error) {
                    // The specific cause is dropped; callers see only this message.
                    throw new CertificateException("School certificate verification failed");
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        // A fresh context per connection, whose only trust source is the manager above.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        // Repeats the certificate checks during hostname verification, and first requires the
        // requested hostname to equal the origin host, ignoring case.
        connection.setHostnameVerifier((hostname, session) -> {
            try {
                if (!new URI(origin).getHost().equalsIgnoreCase(hostname)) return false;
                X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
                SchoolNetworkPolicy.validateCertificate(certificate, origin, pinnedFingerprint, System.currentTimeMillis());
                return expectedServerId == null || expectedServerId.equals(
                        SchoolNetworkPolicy.serverId(certificate.getPublicKey().getEncoded()));
            } catch (Exception error) { return false; }
        });
    }

    /**
     * Leaves the connection unchanged when its origin has no stored route or only a "pki" route;
     * only "pinned-lan" routes get pinConnection.
     */
    public static void configure(Context context, HttpsURLConnection connection) throws Exception {
        String origin = SchoolNetworkPolicy.requestOrigin(connection.getURL().toString());
        JSONObject trust = new SchoolNetworkTrust(context).findOrigin(origin);
        if (trust != null && "pinned-lan".equals(trust.optString("mode"))) {
            pinConnection(connection, origin, trust.getString("fingerprint"), trust.getString("serverId"));
        }
    }
}
