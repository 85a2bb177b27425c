package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/**
 * The device auth-v2 identity: backend (1 = AndroidKeyStore key, 2 = wrapped software key),
 * keyId (lowercase hex SHA-256 of the encoded public key), the X.509 public key bytes and the
 * signing KeyEntry. The AI roles carry the fields below it: as AuthKeyManager's search, host
 * (MainActivity), label (STEFANIA's answer) and request (SearchTarget), backend the search generation;
 * as an AI request (AuthKeyStore's, or NetworkTask 1's advisor callback), activity
 * (MainActivity), requestId (the generation), query (the prompt) and mode (AiMode).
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

    public AiAnswerCallback(int generation, Object host, String label, SearchTarget request) {
        this(generation, null, (byte[]) null, null);
        this.host = host;
        this.label = label;
        this.request = request;
    }

    public AiAnswerCallback(Object activity, int requestId, String query, AiMode mode) {
        this(0, null, (byte[]) null, null);
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.mode = mode;
    }

    /** The advisor's answer and titles (NetworkTask 1, on its thread): they go to the advisor card. */
    public void onAnswer(String answer, java.util.ArrayList<MovieSuggestion> items) {
        MainActivity.showAdvisorAnswer((MainActivity) activity, requestId, query, answer, items);
    }

    public void onError(String message) {
        MainActivity.showAdvisorError((MainActivity) activity, requestId, query, message, (AiMode) mode);
    }
}
