package ua.quamedex.app.search2;

import android.text.TextUtils;

/**
 * Small text helpers the search2 classes share for messages, labels and image links.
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

    /** A TMDB image path ("/abc.jpg") as a poster URL; "" for none (TMDB's null reads as "null"). */
    public static String buildImageUrl(String path) {
        return TextUtils.isEmpty(path) || "null".equals(path) ? "" : "https://image.tmdb.org/t/p/w500" + path;
    }
}
