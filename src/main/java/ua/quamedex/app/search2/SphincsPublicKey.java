/*
 * Wraps encoded key parameters as a standard PublicKey with a fixed algorithm name and X.509
 * format. Both equality and hashCode use keyParams.getEncoded(), so keys with the same encoding
 * are equal and hash alike. The transient keyParams must be set before these methods run.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.util.Arrays;

public final class SphincsPublicKey implements PublicKey, Key {
    public transient EncodedPublicKey keyParams;

    @Override
    public final String getAlgorithm() {
        return "SPHINCS+";
    }

    @Override
    public final byte[] getEncoded() {
        try {
            // An IOException while building the encoding yields null instead of propagating.
            return TzDiagnosticsUtil.buildEncodedKeyParams(this.keyParams).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final String getFormat() {
        return "X.509";
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SphincsPublicKey) {
            return Arrays.equals(this.keyParams.getEncoded(), ((SphincsPublicKey) obj).keyParams.getEncoded());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return TzDiagnosticsUtil.hashBytes(this.keyParams.getEncoded());
    }
}
