// Stand-in for the device around the app: the Application Robolectric creates for each run (the app
// declares none) installs a fresh in-memory keystore, as a device boots with its own, and gives the
// device's networks internet access, as a phone that is online.
package com.zenvinor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.security.Security;

import org.robolectric.shadows.ShadowNetworkCapabilities;

public class Device extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        online(this, true);
    }

    /** Gives every network internet access, or takes it away. */
    public static void online(Application app, boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
    }
}
