/*
 * Ties an offline gate to an Android Keystore AES-256-GCM key: provision encrypts a fixed marker
 * under the key, creating it on first use, and returns HKG1.iv.ciphertext, or an empty string on
 * failure or below API 23. verify decrypts such an envelope and availability only checks that the
 * key exists; both answer READY, RESET when the key is missing or permanently unusable, or
 * UNAVAILABLE for bad input and other failures.
 */
package com.zenvinor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Proof that the offline gate is backed by an Android Keystore key. */
final class HardwareKeyGate {
  static final String READY = "ready";
  static final String RESET = "reset";
  static final String UNAVAILABLE = "unavailable";
  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "zenvinor.offline.gate.v1";
  private static final String PREFIX = "HKG1";
  private static final int IV_BYTES = 12;
  private static final int MAX_ENVELOPE_CHARS = 512;
  private static final byte[] MARKER =
      "zenvinor:offline-gate:v1".getBytes(StandardCharsets.UTF_8);
  /**
   * Authenticated but not encrypted; ciphertext made under different AAD fails the tag check in
   * verify.
   */
  private static final byte[] AAD =
      "com.zenvinor.app/offline-gate/v1".getBytes(StandardCharsets.UTF_8);
  private final Context app;

  HardwareKeyGate(Context context) {
    app = context.getApplicationContext();
  }

  String provision() {
    // Keystore AES keys need API 23, so older devices get no envelope.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
    try {
      SecretKey key = loadOrCreateKey();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed; the key requires randomized encryption, so the cipher picks one.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      cipher.updateAAD(AAD);
      byte[] iv = cipher.getIV();
      byte[] ct = cipher.doFinal(MARKER);
      if (iv == null
          || iv.length != IV_BYTES
          || ct == null
          || ct.length == 0) {
        return "";
      }
      // Example: a 12-byte IV gives 16 characters and the 24-byte marker plus 16-byte tag gives 40
      // bytes, 54 characters, so the envelope is 76 characters long.
      return PREFIX + "." + b64(iv) + "." + b64(ct);
    } catch (Exception e) {
      return "";
    }
  }

  String verify(String envelope) {
    // Bad shape or an old API level says nothing about the key, so it is UNAVAILABLE rather than
    // RESET.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !looksValid(envelope)) {
      return UNAVAILABLE;
    }
    try {
      SecretKey key = getKey();
      // Without the key no earlier envelope can decrypt, so the caller must provision again.
      if (key == null) return RESET;
      String[] parts = envelope.split("\\.", -1);
      byte[] iv = dec(parts[1]);
      byte[] ct = dec(parts[2]);
      // The 128-bit GCM tag sits at the end of the ciphertext, so fewer than 16 bytes cannot be
      // valid.
      if (iv == null
          || iv.length != IV_BYTES
          || ct == null
          || ct.length < 16) {
        return UNAVAILABLE;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          key,
          new GCMParameterSpec(128, iv));
      cipher.updateAAD(AAD);
      // A wrong key, wrong AAD or altered bytes make doFinal throw, which ends as UNAVAILABLE.
      byte[] plain = cipher.doFinal(ct);
      return MessageDigest.isEqual(MARKER, plain) ? READY : UNAVAILABLE;
    } catch (UnrecoverableKeyException
        | KeyPermanentlyInvalidatedException permanent) {
      // These mean the stored key itself cannot be used again, so a retry is pointless.
      return RESET;
    } catch (Exception transientFailure) {
      return UNAVAILABLE;
    }
  }

  String availability() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return UNAVAILABLE;
    try {
      SecretKey key = getKey();
      return key == null ? RESET : READY;
    } catch (Exception e) {
      return UNAVAILABLE;
    }
  }

  /**
   * Reuses the stored key, else tries StrongBox-preferred generation and on any failure retries
   * once without StrongBox.
   */
  private SecretKey loadOrCreateKey() throws IOException,
      InvalidAlgorithmParameterException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException {
    SecretKey key = getKey();
    if (key != null) return key;
    try {
      return generate(true);
    } catch (Exception ignored) {
      return generate(false);
    }
  }

  private SecretKey getKey() throws IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      CertificateException {
    KeyStore store = KeyStore.getInstance(STORE);
    store.load(null);
    if (!store.containsAlias(ALIAS)) return null;
    return (SecretKey) store.getKey(ALIAS, null);
  }

  private SecretKey generate(boolean preferStrongBox)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      NoSuchProviderException {
    KeyGenerator generator = KeyGenerator.getInstance("AES", STORE);
    KeyGenParameterSpec.Builder spec = KeyGenSpecFactory.create(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true);
    // From API 28 the key needs an unlocked device; StrongBox is asked for only where declared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      spec.setUnlockedDeviceRequired(true);
      if (preferStrongBox && app.getPackageManager()
              .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
        spec.setIsStrongBoxBacked(true);
      }
    }
    generator.init(spec.build());
    return generator.generateKey();
  }

  /**
   * Structural check only; 24 is the shortest length accepted and nothing is decoded here.
   */
  private static boolean looksValid(String value) {
    if (value == null
        || value.length() < 24
        || value.length() > MAX_ENVELOPE_CHARS) {
      return false;
    }
    String[] parts = value.split("\\.", -1);
    return parts.length == 3
        && PREFIX.equals(parts[0])
        && !parts[1].isEmpty()
        && !parts[2].isEmpty();
  }

  private static String b64(byte[] bytes) {
    // Unpadded, single-line URL-safe output; dec must use the same flags to read it back.
    return Base64.encodeToString(
        bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  private static byte[] dec(String value) {
    try {
      return Base64.decode(
          value,
          Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
