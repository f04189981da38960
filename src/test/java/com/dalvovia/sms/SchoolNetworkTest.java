/*
 * Tests the SchoolNetwork plugin and the app's WebView client against a local SchoolServer. They
 * cover LAN discovery and cancelling it, pairing by inspectOrigin and confirmPair with a
 * verification code, trust of a public origin through the platform, resolve and forget, and
 * refusals for expired inspections and changed identities. pageProceeds checks how the installed
 * WebViewClient handles a certificate error for a URL, which shows whether pinned pages load.
 * Pairings made during a test are read back with getState.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolNetworkTest {
    private SchoolServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServer(8443, "10.77.0.1");
        activity = Bridges.start().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Bridges.call(activity, "SchoolNetwork", method, options);
    }

    private JSONObject inspect(String origin) throws Exception {
        return call("inspectOrigin", new JSONObject().put("origin", origin));
    }

    private JSONObject confirm(JSONObject inspected, String code) throws Exception {
        return Bridges.confirm(activity, server, inspected, code);
    }

    private JSONObject pair() throws Exception {
        return Bridges.pair(activity, server);
    }

    /**
     * Feeds the installed WebViewClient an untrusted-certificate error carrying the presenting
     * server's certificate and reports whether it proceeded.
     */
    private boolean pageProceeds(String url, SchoolServer presenting) {
        SslErrorHandler handler = new SslErrorHandler();
        WebViewClient client = shadowOf(activity.getBridge().getWebView()).getWebViewClient();
        client.onReceivedSslError(activity.getBridge().getWebView(), handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(presenting.certificate), url));
        // Exactly one of proceed and cancel must have been called.
        assertTrue(shadowOf(handler).wasProceedCalled() != shadowOf(handler).wasCancelCalled());
        return shadowOf(handler).wasProceedCalled();
    }

    @Test
    public void searchFindsTheServerOnTheLan() throws Exception {
        String search = Bridges.send(activity, "SchoolNetwork", "search", new JSONObject());
        // The real sleep lets the search's network threads run in real time, and the clock advance
        // lets timers on the simulated clock fire.
        Thread.sleep(1500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        JSONObject found = Bridges.await(activity, search).getJSONObject("data").getJSONArray("servers").getJSONObject(0);
        assertEquals("https://10.77.0.1:5443", found.getString("origin"));
        assertEquals(server.serverId, found.getString("serverId"));
        assertEquals("Test school", found.getString("schoolName"));
    }

    @Test
    public void cancelSearchEndsARunningSearch() throws Exception {
        String search = Bridges.send(activity, "SchoolNetwork", "search", new JSONObject());
        // A cancel that comes before the search has opened its socket has nothing to end yet.
        while (!Bridges.answered(search)) {
            // Each cancel succeeds on its own; it is repeated until the search has been answered.
            assertTrue(call("cancelSearch", new JSONObject()).getBoolean("success"));
            Thread.sleep(100);
            Bridges.pump(activity);
        }
        // An ended search is answered with NETWORK_UNAVAILABLE.
        assertEquals("NETWORK_UNAVAILABLE", Bridges.code(Bridges.await(activity, search)));
    }

    @Test
    public void pairingNeedsTheServersCodeAndStoresTheServer() throws Exception {
        JSONObject inspected = inspect(server.lanOrigin());
        JSONObject data = inspected.getJSONObject("data");
        // A LAN origin that is not yet paired needs the user to confirm its code.
        assertEquals("confirmation-required", data.getString("trust"));
        assertEquals(server.fingerprint(), data.getString("fingerprint"));
        // The code shown is derived from the server's certificate fingerprint.
        assertEquals(SchoolNetworkPolicy.verificationCode(server.fingerprint()), data.getString("verificationCode"));
        assertEquals(server.serverId, data.getJSONObject("descriptor").getString("serverId"));

        // A wrong code is refused, while the right code in lower case below is accepted.
        assertEquals("PAIRING_CODE_MISMATCH", Bridges.code(confirm(inspected, "0000-0000-0000-0000")));
        JSONObject paired = confirm(inspected, data.getString("verificationCode").toLowerCase());
        assertEquals(server.lanOrigin(), paired.getJSONObject("data").getString("origin"));
        JSONObject stored = call("getState", new JSONObject()).getJSONObject("data").getJSONObject("servers");
        // The stored server keeps a route whose mode is pinned-lan.
        assertEquals("pinned-lan", stored.getJSONObject(server.serverId).getJSONArray("routes").getJSONObject(0).getString("mode"));
    }

    @Test
    public void publicOriginIsTrustedThroughThePlatform() throws Exception {
        // The trust store holds only the server's certificate, so only it is trusted through the
        // platform.
        KeyStore roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        roots.setCertificateEntry("school", server.certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(roots);
        SSLContext platform = SSLContext.getInstance("TLS");
        platform.init(null, trust.getTrustManagers(), null);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Installed as the default HTTPS socket factory for the inspection and restored in
        // finally, so other tests keep the default.
        HttpsURLConnection.setDefaultSSLSocketFactory(platform.getSocketFactory());
        try {
            JSONObject inspected = inspect(server.publicOrigin());
            assertEquals("pki", inspected.getJSONObject("data").getString("trust"));
            // A pki origin is confirmed with no code; the null code leaves the key out.
            assertTrue(confirm(inspected, null).getBoolean("success"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        assertTrue(call("getState", new JSONObject()).getJSONObject("data").getJSONObject("servers").has(server.serverId));
    }

    @Test
    public void resolveReconnectsToThePairedServer() throws Exception {
        pair();
        JSONObject resolved = call("resolve", new JSONObject().put("serverId", server.serverId));
        assertEquals(server.lanOrigin(), resolved.getJSONObject("data").getString("origin"));
    }

    @Test
    public void forgetRemovesThePairing() throws Exception {
        pair();
        assertTrue(call("forget", new JSONObject().put("serverId", server.serverId)).getBoolean("success"));
        assertEquals(0, call("getState", new JSONObject()).getJSONObject("data").getJSONObject("servers").length());
    }

    @Test
    public void pinnedPagesLoadOnlyForThePairedCertificate() throws Exception {
        // Before pairing, a certificate error on the LAN origin is cancelled.
        assertFalse(pageProceeds("https://10.77.0.1:5443/", server));
        pair();
        // After pairing, any path on the paired origin proceeds.
        assertTrue(pageProceeds("https://10.77.0.1:5443/index.html", server));
        // Another host is still cancelled.
        assertFalse(pageProceeds("https://10.77.0.2:5443/", server));
        server.close();
        server = new SchoolServer(0, "10.77.0.1");
        // A new server on the same host presents a different certificate, which is cancelled.
        assertFalse(pageProceeds("https://10.77.0.1:5443/", server));
    }

    @Test
    public void pairingRefusesExpiredUnknownAndChangedIdentities() throws Exception {
        // An unknown inspectionId gets the same INSPECTION_EXPIRED code as an expired one.
        assertEquals("INSPECTION_EXPIRED", Bridges.code(confirm(new JSONObject().put("data",
                new JSONObject().put("inspectionId", "unknown").put("fingerprint", server.fingerprint())), "x")));
        JSONObject inspected = inspect(server.lanOrigin());
        // Three simulated minutes later, the real inspection is also past its life.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        assertEquals("INSPECTION_EXPIRED", Bridges.code(confirm(inspected,
                inspected.getJSONObject("data").getString("verificationCode"))));

        pair();
        String pairedId = server.serverId;
        server.close();
        server = new SchoolServer(0, "10.77.0.1");
        // A new certificate on an already paired origin is refused as a changed identity.
        assertEquals("ORIGIN_IDENTITY_CHANGED", Bridges.code(inspect(server.lanOrigin())));
        // resolve for the old serverId then finds no server and answers NETWORK_UNAVAILABLE.
        assertEquals("NETWORK_UNAVAILABLE", Bridges.code(call("resolve", new JSONObject().put("serverId", pairedId))));
    }
}
