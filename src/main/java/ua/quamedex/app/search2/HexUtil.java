/*
 * Decodes a hex string through one shared static codec. Any exception, including the
 * NullPointerException from a null string, is rethrown as a ConversionException carrying the
 * original message and cause.
 */
package ua.quamedex.app.search2;

public abstract class HexUtil {
    public static final PublicKeyVectors hexCodec = new PublicKeyVectors();

    public static byte[] decodeHex(String str) {
        try {
            return hexCodec.decode(str.length(), str);
        } catch (Exception e) {
            ConversionException failure = new ConversionException(1, "exception decoding Hex string: " + e.getMessage());
            failure.cause = e;
            throw failure;
        }
    }
}
