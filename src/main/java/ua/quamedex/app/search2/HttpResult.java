package ua.quamedex.app.search2;

/** A server session: token, HMAC secret and expiry (server clock, unix seconds). */
public final class HttpResult {
    public final String token;
    public final String secret;
    public final long expiresAt;

    public HttpResult(String token, String secret, long expiresAt) {
        this.token = token;
        this.secret = secret;
        this.expiresAt = expiresAt;
    }
}
