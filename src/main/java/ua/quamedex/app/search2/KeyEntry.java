package ua.quamedex.app.search2;

import java.security.PrivateKey;

/**
 * A private key and its kind; kind 2 is the device auth-v2 signing key (SHA256withECDSA).
 */
public final class KeyEntry {
    public final Object key;
    public final int kind;

    public KeyEntry(PrivateKey key, int kind) {
        this.key = key;
        this.kind = kind;
    }
}
