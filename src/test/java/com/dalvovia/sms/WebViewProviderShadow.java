/*
 * A Robolectric shadow makes ServiceWorkerController.getInstance return a new controller each
 * time. That controller's settings are null and its client setter ignores the client, and it
 * applies only in tests that register this shadow.
 */
package com.dalvovia.sms;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView provider that Robolectric lacks: an empty ServiceWorkerController. */
@Implements(ServiceWorkerController.class)
public class WebViewProviderShadow {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
