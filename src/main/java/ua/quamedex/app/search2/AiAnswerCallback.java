package ua.quamedex.app.search2;

/**
 * The device auth-v2 identity: backend (1 = AndroidKeyStore key, 2 = wrapped software key),
 * keyId (lowercase hex SHA-256 of the encoded public key), the X.509 public key bytes and the
 * signing KeyEntry. The AI search roles (J6, issue 6) carry the fields below it: as AuthKeyManager's
 * search, host (MainActivity), label and request (SearchTarget), backend the search generation; as
 * AuthKeyStore's answer, activity (MainActivity), requestId, query and mode (AiMode).
 */
public final class AiAnswerCallback {
    public final int backend;
    public final String keyId;
    public final Object publicKey;
    public final Object signer;
    public Object host;
    public String label;
    public Object request;
    public Object activity;
    public int requestId;
    public String query;
    public Object mode;

    public AiAnswerCallback(int backend, String keyId, byte[] publicKey, KeyEntry signer) {
        this.backend = backend;
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.signer = signer;
    }

    /** The advisor's answer and titles (NetworkTask 1; J7, issue 6). */
    public void onAnswer(String answer, java.util.ArrayList<MovieSuggestion> items) {
        // J7 placeholder
    }

    public void onError(String message) {
        // J7 placeholder
    }
}
