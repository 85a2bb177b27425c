/*
 * A PrivateKey view over decoded PKCS#8 key data. Equality and hash code come from the stored
 * encoded key bytes, and the algorithm name is looked up from the algorithm OID. The encoding is
 * rebuilt from keyInfo and params on each getEncoded call. Both fields are transient and must be
 * set before any method is called.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

public final class EncodedPrivateKey2 implements PrivateKey, Key {
    public transient PrivateKeyData keyInfo;
    public transient KeyHelper params;

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EncodedPrivateKey2) {
            EncodedPrivateKey2 other = (EncodedPrivateKey2) o;
            // Only the stored key bytes are compared, so two instances with equal bytes are equal
            // even if params differ.
            byte[] enc = TzDiagnosticsUtil.cloneBytes(this.keyInfo.encodedKey);
            byte[] otherEnc = TzDiagnosticsUtil.cloneBytes(other.keyInfo.encodedKey);
            return Arrays.equals(enc, otherEnc);
        }
        return false;
    }

    @Override
    public final String getAlgorithm() {
        return OidNames.nameOf(((KeyAlgorithmId) this.keyInfo.algorithm).oid);
    }

    @Override
    public final byte[] getEncoded() {
        try {
            return TzDiagnosticsUtil.buildKeyParams(this.keyInfo, this.params).getEncoded();
        } catch (IOException e) {
            // A build failure yields null rather than an exception.
            return null;
        }
    }

    @Override
    public final String getFormat() {
        return "PKCS#8";
    }

    @Override
    public final int hashCode() {
        byte[] enc = TzDiagnosticsUtil.cloneBytes(this.keyInfo.encodedKey);
        return TzDiagnosticsUtil.hashBytes(enc);
    }
}
