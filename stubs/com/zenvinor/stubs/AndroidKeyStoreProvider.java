// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" that keeps
// keys in memory. It generates AES keys and EC key pairs from a KeyGenParameterSpec, and gives each
// EC key a certificate chain whose leaf carries the attestation challenge (the key attestation
// extension) and is signed by a root made for this instance. Like a device without StrongBox, it
// refuses StrongBox-backed keys.
package com.zenvinor.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    /** The Android key attestation extension. */
    static final ASN1ObjectIdentifier KEY_DESCRIPTION =
            new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, Certificate[]> chains = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair rootKeys;
    private X509Certificate root;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesGenerator(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new EcGenerator(); }
        });
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        if (spec.isStrongBoxBacked()) {
            throw new ProviderException(new StrongBoxUnavailableException("No StrongBox"));
        }
        return spec;
    }

    private X509Certificate sign(X500Name subject, java.security.PublicKey key, X500Name issuer,
            PrivateKey issuerKey, ASN1Encodable description) throws Exception {
        Date now = new Date();
        // The leaf always gets a fixed subject, a random serial and a one-year validity from now,
        // ignoring the certificate subject, serial and dates set in the KeyGenParameterSpec, which
        // the device keystore puts on the certificate.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, random), now, new Date(now.getTime() + 365L * 86_400_000L),
                subject, key);
        if (description != null) builder.addExtension(KEY_DESCRIPTION, false, description);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    private synchronized Certificate[] attest(KeyPair pair, byte[] challenge) throws Exception {
        if (root == null) {
            rootKeys = newEcPair(new ECGenParameterSpec("secp256r1"));
            X500Name name = new X500Name("CN=Stand-in Attestation Root");
            root = sign(name, rootKeys.getPublic(), name, rootKeys.getPrivate(), null);
        }
        // KeyDescription: versions and security levels (software), the challenge, no unique id and
        // empty authorization lists.
        DERSequence description = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(4), new ASN1Enumerated(0), new ASN1Integer(4),
                new ASN1Enumerated(0), new DEROctetString(challenge == null ? new byte[0] : challenge),
                new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()});
        X509Certificate leaf = sign(new X500Name("CN=Android Keystore Key"), pair.getPublic(),
                new X500Name(root.getSubjectX500Principal().getName()), rootKeys.getPrivate(),
                description);
        return new Certificate[] {leaf, root};
    }

    private KeyPair newEcPair(AlgorithmParameterSpec curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(curve == null ? new ECGenParameterSpec("secp256r1") : curve, random);
        return generator.generateKeyPair();
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null ? null : chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Gives null for every alias, whereas the device keystore reports when an existing entry
         * was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Each way of adding an entry throws here, so keys can only come from the generators; the
         * device keystore can import keys and hold trusted certificates.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            chains.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int size, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key holds its raw bytes, so getEncoded returns them, unlike device keystore
            // keys, whose material never leaves the keystore.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            chains.remove(spec.getKeystoreAlias());
            return key;
        }
    }

    private final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int size, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPair pair = newEcPair(spec.getAlgorithmParameterSpec());
                Certificate[] chain = attest(pair, spec.getAttestationChallenge());
                // The stored private key is an ordinary software key from the default EC provider,
                // not a keystore-bound key as on a device.
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                chains.put(spec.getKeystoreAlias(), chain);
                return pair;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
