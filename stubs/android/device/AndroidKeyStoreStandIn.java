// Stands in for the device's AndroidKeyStore (Robolectric has none): a JCA provider of that name with an in-memory KeyStore, EC key pairs and AES keys made under KeyGenParameterSpec's alias.
package device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Keys live in memory for the process, as the device keeps them for the app; install() starts a
 * fresh, empty keystore. The keys are software keys, so the JDK's own Signature and Cipher use
 * them. refuseEcKeys makes EC key generation fail, as on a device whose keystore cannot make it.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();
    public static volatile boolean refuseEcKeys;

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new EcGenerator(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesGenerator(); }
        });
    }

    /** Registers the provider with an empty keystore, replacing any earlier one. */
    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        ENTRIES.clear();
        refuseEcKeys = false;
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params, int purposes) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        if ((spec.getPurposes() & purposes) == 0) throw new InvalidAlgorithmParameterException("unsupported purposes " + spec.getPurposes());
        return spec;
    }

    /** EC key pair for signing, on the spec's curve, kept under the spec's alias. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalArgumentException("KeyGenParameterSpec required"); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (refuseEcKeys) throw new ProviderException("Failed to generate key pair: keystore refused the EC key");
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
                software.initialize(spec.getAlgorithmParameterSpec());
                // Unlike the device's keystore, whose private keys give null from getEncoded,
                // these are plain JDK keys whose encodings can be read.
                KeyPair pair = software.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }

    /** AES key of the spec's size for encryption, kept under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator software = KeyGenerator.getInstance("AES");
                software.init(spec.getKeySize());
                SecretKey key = software.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new ProviderException("Failed to generate key", e);
            }
        }
    }

    /** The keystore's view of the entries, by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Always null here; the device's keystore reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey()
                    : e instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) e).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        // Keys come only from the generators, under their spec's alias.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Imports throw here, while the device's AndroidKeyStore does accept imported keys and
         * trusted certificates.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }

    /** Carries the public key of a key pair, as the keystore's certificate of the pair does. */
    static final class KeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        /**
         * A real keystore certificate has an X.509 encoding; this one throws instead.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException { throw new CertificateEncodingException("stand-in certificate has no encoding"); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "AndroidKeyStore stand-in certificate for " + key.getAlgorithm() + " key"; }
    }
}
