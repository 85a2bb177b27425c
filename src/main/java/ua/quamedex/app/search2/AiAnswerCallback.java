package ua.quamedex.app.search2;

/**
 * The device auth-v2 identity: backend (1 = AndroidKeyStore key, 2 = wrapped software key),
 * keyId (lowercase hex SHA-256 of the encoded public key), the X.509 public key bytes and the
 * signing KeyEntry.
 */
public final class AiAnswerCallback {
    public final int backend;
    public final String keyId;
    public final Object publicKey;
    public final Object signer;

    public AiAnswerCallback(int backend, String keyId, byte[] publicKey, KeyEntry signer) {
        this.backend = backend;
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.signer = signer;
    }
}
