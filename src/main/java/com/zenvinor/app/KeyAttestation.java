/*
 * Builds an Android Keystore attestation chain for a URL-safe base64 challenge and returns it as a
 * JSON array of standard base64 DER certificates, or an empty string on any failure. Each call
 * generates a fresh EC P-256 signing key under one fixed alias, StrongBox-backed first and plain
 * second, reads its chain, and deletes the key both before and after.
 */
package com.zenvinor.app;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;

abstract class KeyAttestation {

    private static final String ALIAS = "zenvinor.app.proof.v1";

    static String getAttestationChain(String challenge) {
        // Accepts 1 to 256 characters on API 26+; all else returns empty.
        if (challenge == null
                || challenge.length() == 0
                || challenge.length() > 256
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        // Decode the URL-safe base64 challenge into its raw bytes.
        byte[] raw;
        try {
            raw = Base64.decode(challenge, Base64.NO_PADDING
                    | Base64.NO_WRAP
                    | Base64.URL_SAFE);
        } catch (Throwable ignored) {
            return "";
        }
        // A challenge that decodes to zero bytes is rejected too.
        if (raw == null || raw.length == 0) return "";
        try {
            // Removes any leftover key so the chain attests a key made for this challenge.
            deleteProofKey();
            // Try a StrongBox-backed key first, then a regular Keystore key.
            Certificate[] certificates =
                    generateAttestationCertificates(raw, true);
            // A null first result, also produced below API 28, triggers one plain Keystore
            // attempt.
            if (certificates == null) {
                certificates = generateAttestationCertificates(raw, false);
            }
            if (certificates == null || certificates.length == 0) {
                return "";
            }
            JSONArray values = new JSONArray();
            for (Certificate certificate : certificates) {
                // Null certificates are skipped; if none remain the result is empty, not "[]".
                if (certificate == null) continue;
                values.put(Base64.encodeToString(
                        certificate.getEncoded(),
                        Base64.NO_WRAP));
            }
            return values.length() == 0 ? "" : values.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Runs on every exit after decoding, so the proof key never outlives the call.
            deleteProofKey();
        }
    }

    private static Certificate[] generateAttestationCertificates(
            byte[] challenge,
            boolean strongBox
    ) {
        try {
            AttestationHook.beforeKeyGeneration();
            KeyGenParameterSpec.Builder builder =
                    KeyGenSpecFactory.create(ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setAlgorithmParameterSpec(
                                    new ECGenParameterSpec("secp256r1"))
                            .setAttestationChallenge(challenge);
            if (strongBox) {
                // StrongBox needs API 28; null here sends the caller to the fallback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return null;
                }
                builder.setIsStrongBoxBacked(true);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            generator.initialize(builder.build());
            generator.generateKeyPair();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The leaf certificate belongs to the new key and carries the challenge in its
            // attestation extension.
            return keyStore.getCertificateChain(ALIAS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Best-effort; errors are swallowed so cleanup cannot change the result.
     */
    private static void deleteProofKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) {
                keyStore.deleteEntry(ALIAS);
            }
        } catch (Throwable ignored) {
            // Cleanup failures are ignored.
        }
    }
}
