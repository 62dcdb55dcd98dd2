// Stand-in for the device's part of the process: the Application Robolectric creates for each run
// (the app declares none) installs a fresh in-memory keystore, as a device boots with its own.
package com.zenvinor.stubs;

import android.app.Application;

import java.security.Security;

public class Device extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
