package ua.quamedex.app.search2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the app's own servers' requests.
 */
public final class AiAdvisorHelper {
    private AiAdvisorHelper() {
    }

    /** A connection to one of the app's servers (TMDB proxy, AI); the caller sets method, timeouts and headers. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** The last step before a signed request's body goes out: a signed request is one-time, so never cached. */
    public static void prepareConnection(HttpURLConnection connection) {
        connection.setUseCaches(false);
    }

    /** The remote announcements (NetworkTask 2; J18, issue 11). */
    public static java.util.ArrayList fetchAnnouncements(android.content.Context context, String first, String second) throws Exception {
        return new java.util.ArrayList(); // J18 placeholder
    }

    /**
     * The text the device key signs for an auth v2 challenge, one field a line, in the order
     * given; the session server rebuilds it the same way.
     */
    public static String buildSignaturePayload(String scheme, String purpose, String challengeId, String nonce,
            String expiresAt, String deviceId, String keyId) {
        return scheme + "\n" + purpose + "\n" + challengeId + "\n" + nonce + "\n" + expiresAt + "\n" + deviceId + "\n" + keyId;
    }
}
