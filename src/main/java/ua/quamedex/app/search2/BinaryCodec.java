package ua.quamedex.app.search2;

/**
 * Small text helpers the search2 classes share for messages and labels.
 */
public final class BinaryCodec {
    private BinaryCodec() {
    }

    /**
     * prefix followed by value, e.g. "server authorization unavailable: " + host.
     */
    public static String join(String prefix, String value) {
        return prefix + value;
    }

    /**
     * prefix followed by the decimal value, e.g. joinInt(503, "HTTP ") gives "HTTP 503".
     */
    public static String joinInt(int value, String prefix) {
        return prefix + value;
    }
}
