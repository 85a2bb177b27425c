package ua.quamedex.app.search2;

/**
 * Helpers of the app's own servers' requests.
 */
public final class AiAdvisorHelper {
    private AiAdvisorHelper() {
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
