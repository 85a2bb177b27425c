package ua.quamedex.app.search2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;

public final class ResumeDecoder implements KeyLookup, Listener {

    /**
     * The mode field selects the parse layout. The marker passed to the constructor is not
     * stored.
     */
    public final int mode;   // 4 — три int по 4 байта, иначе — 24-байтовый resume key + int

    public ResumeDecoder(int mode, byte marker) {
        this.mode = mode;
    }

    /**
     * Вычисляет значения montgomeryMultiply для степеней двойки и префиксов
     * (modulus - 2); таблица не сохраняется.
     *
     * @param modulus модуль p
     */
    public ResumeDecoder(int modulus) {
        this.mode = 2;
        HashMap<Integer, Integer> table = new HashMap<>();
        // k is the bit length of modulus - 2. For example, modulus 7 gives 5 = 101b, so k = 3.
        int k = 32 - Integer.numberOfLeadingZeros(modulus - 2);

        // 4 итерации Ньютона: обратный к -modulus по модулю 2^32.
        int negMod = -modulus;
        // The modulus must be odd, otherwise -modulus has no inverse mod 2^32. The initial guess
        // is correct to 3 bits, and each step doubles that: 6, 12, 24, 48, which is at least 32.
        int x = (2 - negMod * negMod) * negMod;
        x = (2 - negMod * x) * x;
        x = (2 - negMod * x) * x;
        int n_prime = (2 - negMod * x) * x;

        for (int i = 1; i < k; i++) {
            int power = 1 << (i - 1);
            // Only powers of two from 64 upward are computed, and each one only once.
            if (power >= 64 && !table.containsKey(power))
                table.put(power, montgomeryMultiply(modulus, n_prime, power));
            if ((modulus - 2 & 1 << i) != 0) {
                // lowBits holds the low i bits of modulus - 2, taken only when bit i is set.
                int lowBits = ((1 << i) - 1) & (modulus - 2);
                if (lowBits >= 64 && !table.containsKey(lowBits))
                    table.put(lowBits, montgomeryMultiply(modulus, n_prime, lowBits));
            }
        }
    }

    /** Montgomery-редукция начального значения 1: по 32 бита за шаг, затем по оставшимся k битам. */
    public static int montgomeryMultiply(int p, int n, int k) {
        int result;
        for (result = 1; k >= 32; k -= 32) {
            // Each step removes 32 bits. The long arithmetic keeps the product plus result from
            // overflowing before the shift.
            result = (int) (((n * result) & 0xFFFFFFFFL) * p + result >>> 32);
        }
        if (k > 0)
            result = (int) ((0xFFFFFFFFL & (n * result & -1 >>> -k)) * p + result >>> k);
        return result;
    }

    /**
     * Создаёт в AndroidKeyStore пару ключей EC P-256 для подписи.
     */
    public static AiAnswerCallback createAuthKeyPair()
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                   NoSuchAlgorithmException, NoSuchProviderException,
                   SignatureException {
        KeyPairGenerator gen =
            KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // The key may only sign and verify, never encrypt.
        gen.initialize(new KeyGenParameterSpec.Builder(
                "syvolix.auth.v2.p256", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(
                        new ECGenParameterSpec("secp256r1"))
                .setDigests("SHA-256")
                .setUserAuthenticationRequired(false)
                .build());
        return TzDiagnosticsUtil.createKeyMaterial(1, gen.generateKeyPair());
    }

    /**
     * Загружает из AndroidKeyStore пару ключей, созданную createAuthKeyPair().
     */
    public static AiAnswerCallback loadAuthKeyPair()
            throws IOException, InvalidKeyException, KeyStoreException,
                   NoSuchAlgorithmException, SignatureException,
                   UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(
                "syvolix.auth.v2.p256", null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new SecurityException(
                    "native auth v2 key entry missing");
        }
        KeyStore.PrivateKeyEntry keyEntry =
                (KeyStore.PrivateKeyEntry) entry;
        // The public key is taken from the certificate that AndroidKeyStore stores with the
        // private key.
        return TzDiagnosticsUtil.createKeyMaterial(1,
                new KeyPair(keyEntry.getCertificate().getPublicKey(),
                            keyEntry.getPrivateKey()));
    }

    @Override
    public Logger lookup(String category) {
        // The category is ignored, and every caller receives the same no-op logger.
        return NopLogger.INSTANCE;
    }

    @Override
    public int parse(int start, byte[] in, int available)
            throws NodeException {
        switch (mode) {
            // Consumes three 4-byte ints and always returns 12.
            case 4: {
                int cursor = start;
                TzDiagnosticsUtil.readIntLittleEndian(in, cursor);
                cursor += 4;
                TzDiagnosticsUtil.readIntLittleEndian(in, cursor);
                cursor += 4;
                TzDiagnosticsUtil.readIntLittleEndian(in, cursor);
                cursor += 4;
                return cursor - start;
            }
            default: {
                // Throws NodeException when fewer than the 28 bytes read below are available.
                if (available < 28) {
                    throw new NodeException("Invalid resume key");
                }
                byte[] key = new byte[24];
                System.arraycopy(in, start, key, 0, 24);
                int consumed = start + 24;
                TzDiagnosticsUtil.readIntLittleEndian(in, consumed);
                consumed += 4;
                // Returns 28: the 24-byte key plus the 4-byte int that follows it.
                return consumed - start;
            }
        }
    }
}
