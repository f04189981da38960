/*
 * Launches the Capacitor web app with four native plugins registered, then puts a custom WebView
 * client on the bridge once the bridge exists.
 */
package com.dalvovia.sms;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which builds the bridge from the registered
        // plugins.
        registerPlugin(SchoolNetworkPlugin.class);
        registerPlugin(SchoolPrintPlugin.class);
        registerPlugin(DigitalAttendanceLocationPlugin.class);
        registerPlugin(SchoolBusLocationPlugin.class);
        super.onCreate(savedInstanceState);
        // Pinned LAN pages load only through this client.
        bridge.setWebViewClient(new SchoolNetworkWebViewClient(bridge));
    }
}
