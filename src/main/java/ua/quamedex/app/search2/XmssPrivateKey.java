package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * XMSS^MT private key.
 */
public final class XmssPrivateKey
    implements PrivateKey
{
    /**
     * Transient fields are left out of default Java serialization.
     */
    public transient ObjectId parameters;
    public transient XmssKeyMaterial seed;
    public transient KeyHelper tree;

    /**
     * Get the standard algorithm name for this private key.
     *
     * @return standard algorithm name (XMSSMT).
     */
    public final String getAlgorithm()
    {
        return "XMSSMT";
    }

    /**
     * Returns the standard PKCS#8 format for this key.
     *
     * @return PKCS#8.
     */
    public final String getFormat()
    {
        return "PKCS#8";
    }

    /**
     * Returns the PKCS#8 encoding of this key.
     *
     * @return PKCS8 byte encoding of the key, or null if encoding fails.
     */
    public final byte[] getEncoded()
    {
        try
        {
            return TzDiagnosticsUtil.buildKeyParams(seed, tree).getEncoded();
        }
        catch (IOException e)
        {
            // Key.getEncoded cannot throw a checked IOException, so a failure is reported as null.
            return null;
        }
    }

    public final int hashCode()
    {
        // Throws NullPointerException if parameters or seed is unset. tree takes no part in the
        // hash or equality.
        return parameters.identifier.hashCode() + TzDiagnosticsUtil.hashBytes(seed.toBytes()) * 37;
    }

    public final boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof XmssPrivateKey)
        {
            XmssPrivateKey otherKey = (XmssPrivateKey)o;

            return parameters.matches(otherKey.parameters) && Arrays.equals(seed.toBytes(), otherKey.seed.toBytes());
        }

        return false;
    }
}
