/*
 * Exposes key parameters through the standard PrivateKey interface, with a fixed algorithm name
 * and PKCS#8 format. The encoding is built from keyParams and keyHelper. Equality and hashing
 * combine the curve with the key data bytes. All three fields are transient and must be set before
 * any method other than getAlgorithm or getFormat is called.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

public final class SphincsPrivateKey2 implements PrivateKey, Key {
    public transient KeyHelper keyHelper;
    public transient ObjectId curve;
    public transient PrivateKeyParams keyParams;

    @Override
    public final String getAlgorithm() {
        return "SPHINCS-256";
    }

    @Override
    public final byte[] getEncoded() {
        try {
            NamedFlaggedBase keyParams = this.keyParams;
            String name = keyParams.name;
            // An IOException while building the encoding yields null instead of propagating.
            return TzDiagnosticsUtil.buildKeyParams(keyParams, this.keyHelper).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final String getFormat() {
        return "PKCS#8";
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SphincsPrivateKey2) {
            SphincsPrivateKey2 other = (SphincsPrivateKey2) obj;
            // Two keys are equal only when their curves match and their key data bytes are
            // identical.
            return !this.curve.matches(other.curve) ? false : Arrays.equals(TzDiagnosticsUtil.cloneBytes(this.keyParams.keyData), TzDiagnosticsUtil.cloneBytes(other.keyParams.keyData));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiplies the data hash by 37 and adds the curve identifier's hash, covering the same
        // two parts that equals compares.
        return TzDiagnosticsUtil.hashBytes(TzDiagnosticsUtil.cloneBytes(this.keyParams.keyData)) * 37 + this.curve.identifier.hashCode();
    }
}
