/*
 * Creates the KeyGenParameterSpec.Builder that HardwareKeyGate and KeyAttestation start their key
 * specs from.
 */
package com.zenvinor.app;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecFactory {

    public static KeyGenParameterSpec.Builder create(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }
}
