/*
 * Decides each WebView SSL error for the Capacitor bridge. The load continues only when the error
 * includes an untrusted issuer and none of the other listed error classes, and SchoolNetworkTrust
 * accepts the certificate, parsed back into an X509Certificate, for the origin derived from the
 * failing URL. Every other path cancels the load, including any exception thrown while checking.
 */
package com.dalvovia.sms;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Proceeds past an untrusted-issuer SSL error only when SchoolNetworkTrust accepts the certificate for the request origin. */
public final class SchoolNetworkWebViewClient extends BridgeWebViewClient {
    /**
     * Built once per client from the bridge's context and consulted on every untrusted-issuer
     * error that survives the checks below.
     */
    private final SchoolNetworkTrust trust;

    public SchoolNetworkWebViewClient(Bridge bridge) {
        super(bridge);
        this.trust = new SchoolNetworkTrust(bridge.getContext());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            // A null error, or one without the untrusted flag, cancels at once, so only
            // untrusted-issuer errors can ever reach the trust check.
            if (error == null || !error.hasError(SslError.SSL_UNTRUSTED)) {
                handler.cancel();
                return;
            }

            // Any error besides an untrusted issuer is refused outright.
            int[] rejectedClasses = {
                    SslError.SSL_DATE_INVALID,
                    SslError.SSL_EXPIRED,
                    SslError.SSL_IDMISMATCH,
                    SslError.SSL_NOTYETVALID,
                    SslError.SSL_INVALID
            };
            for (int rejected : rejectedClasses) {
                if (error.hasError(rejected)) {
                    handler.cancel();
                    return;
                }
            }

            Bundle state = SslCertificate.saveState(error.getCertificate());
            byte[] encoded = state == null ? null : state.getByteArray("x509-certificate");
            // The encoded certificate bytes come from the saved-state bundle. A missing bundle, a
            // missing array or an array over 32768 bytes cancels before any parsing is attempted.
            if (encoded == null || encoded.length > 32 * 1024) {
                handler.cancel();
                return;
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            String origin = SchoolNetworkPolicy.requestOrigin(error.getUrl());
            if (trust.accepts(origin, certificate)) handler.proceed();
            else handler.cancel();
        } catch (Exception e) {
            // Parsing, casting and trust-check failures all end here as a cancel, so the handler
            // is never left undecided.
            handler.cancel();
        }
    }
}
