package com.zenvinor.app;

/**
 * Called before each attestation key generation and adds no behavior.
 */
public abstract class AttestationHook {

    // Has no effect.
    public static void beforeKeyGeneration() {}
}
