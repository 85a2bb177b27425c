/*
 * Unwraps an EC key pair from a compact JSON envelope. The envelope is matched by regex, and its
 * hex fields are decoded and length-checked. The key id is then checked against the SHA-256 of the
 * public key, and the private key is AES-GCM decrypted with AAD that binds the caller's label, the
 * schema, the key id and the key hash. The pair must pass a sign-and-verify round trip before it
 * is returned.
 */
package ua.quamedex.app.search2;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class WrappedKeys {
    /**
     * Only a whole-string match passes, so field order, the lack of whitespace and lowercase hex
     * are all fixed. Schema must be exactly 1, keyId 64 hex characters (32 bytes), and iv 24 hex
     * characters (12 bytes).
     */
    public static final Pattern ENVELOPE_PATTERN = Pattern.compile(
        "\\{\\\"schema\\\":1,\\\"keyId\\\":\\\"([0-9a-f]{64})\\\",\\\"publicKey\\\":\\\"([0-9a-f]+)\\\""
            + ",\\\"iv\\\":\\\"([0-9a-f]{24})\\\",\\\"ciphertext\\\":\\\"([0-9a-f]+)\\\"\\}"
    );

    public static KeyPair unwrapKeyPair(
        String aad,
        String envelopeJson,
        SecretKey key
    ) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (envelopeJson == null) throw new SecurityException("missing wrapped key envelope");
        Matcher matcher = ENVELOPE_PATTERN.matcher(envelopeJson);
        if (!matcher.matches()) throw new SecurityException("invalid wrapped key envelope");
        byte[] publicKey = hexToBytes(matcher.group(2));
        byte[] iv = hexToBytes(matcher.group(3));
        byte[] ciphertext = hexToBytes(matcher.group(4));
        // GCM with a 128-bit tag puts 16 tag bytes at the end of the ciphertext, so 16 bytes or
        // fewer leaves no private key data.
        if (publicKey.length == 0 || iv.length != 12 || ciphertext.length <= 16) {
            throw new SecurityException("invalid wrapped key envelope lengths");
        }
        String keyId = matcher.group(1);
        publicKey = Arrays.copyOf(publicKey, publicKey.length);
        iv = Arrays.copyOf(iv, iv.length);
        ciphertext = Arrays.copyOf(ciphertext, ciphertext.length);
        // The key id must be the SHA-256 hex of the public key
        String publicKeyHash = toHex(MessageDigest.getInstance("SHA-256").digest(publicKey));
        // MessageDigest.isEqual compares the whole arrays. Both sides are lowercase hex, so a
        // matching hash compares equal.
        if (!MessageDigest.isEqual(
            keyId.getBytes(StandardCharsets.US_ASCII),
            publicKeyHash.getBytes(StandardCharsets.US_ASCII)
        )) {
            throw new SecurityException("wrapped public key hash mismatch");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // The AAD must match the one used at wrap time exactly. A different label, key id or
        // public key makes doFinal fail its tag check with AEADBadTagException, a
        // BadPaddingException.
        cipher.updateAAD(buildAad(aad, keyId, publicKey));
        byte[] privateKeyDer = cipher.doFinal(ciphertext);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey loadedPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyDer));
            KeyPair pair = new KeyPair(loadedPublicKey, privateKey);
            checkKeyPair(pair);
            return pair;
        } finally {
            // The decrypted private key encoding is zeroed whether parsing and the pair check
            // succeed or throw.
            Arrays.fill(privateKeyDer, (byte) 0);
        }
    }

    /**
     * Signs a fixed challenge with the private key and verifies it with the public key. Halves
     * that do not belong together fail and throw SecurityException.
     */
    public static void checkKeyPair(KeyPair pair) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {
        byte[] challenge = "tz-auth-v2-key-pair-check".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(challenge);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(challenge);
        if (!verifier.verify(signature)) throw new SecurityException("auth v2 key pair verification failed");
    }

    public static byte[] buildAad(String aad, String keyId, byte[] publicKey) throws NoSuchAlgorithmException {
        String publicKeyHash = toHex(MessageDigest.getInstance("SHA-256").digest(publicKey));
        // Example: the label "login" gives "login\n1\n", then the key id, a newline and the hash.
        // In unwrapKeyPair the key id already equals that hash, so the last two parts repeat.
        return (aad + "\n1\n" + keyId + "\n" + publicKeyHash).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] hexToBytes(String value) {
        // Each byte needs two digits, so odd lengths are rejected.
        if ((value.length() & 1) != 0) throw new SecurityException("invalid wrapped key hex");
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new SecurityException("invalid wrapped key hex");
            // Example: "a7" gives high 10 and low 7, so (10 << 4) | 7 = 167, stored as byte -89.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        char[] table = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking undoes sign extension, so byte -89 becomes 167, with nibbles 10 and 7 giving
            // "a7".
            int value = bytes[i] & 0xff;
            out[i * 2] = table[value >>> 4];
            out[i * 2 + 1] = table[value & 0x0f];
        }
        return new String(out);
    }
}
