/*
 * A SPHINCS+ private key whose identity is the encoding of its keyData. equals compares the two
 * keyData encodings byte by byte, and hashCode hashes that same encoding, so equal keys hash
 * equally. getEncoded builds a key-parameter structure from keyData and keyHelper and returns that
 * structure's encoding, reported as PKCS#8. Both fields are transient, so Java serialization does
 * not carry them.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

public final class SphincsPrivateKey implements PrivateKey, Key {
    public transient EncodedPrivateKey keyData;
    public transient KeyHelper keyHelper;

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof SphincsPrivateKey) {
            SphincsPrivateKey other = (SphincsPrivateKey)o;
            return Arrays.equals(this.keyData.getEncoded(), other.keyData.getEncoded());
        } else {
            return false;
        }
    }

    public String getAlgorithm() {
        return "SPHINCS+";
    }

    public byte[] getEncoded() {
        try {
            return AppUtils.buildKeyParams(this.keyData, this.keyHelper).getEncoded();
        } catch (IOException e) {
            // An encoding failure yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public int hashCode() {
        return AppUtils.hashBytes(this.keyData.getEncoded());
    }
}
