package ua.quamedex.app.local;

import java.security.Provider;

/**
 * JCA provider "TZSMBMD4" with one service, MessageDigest MD4 (Bouncy Castle's), for the NTLM
 * password hash of SMB logins: Android ships no MD4.
 */
public final class TzSmbMd4Provider extends Provider {
    @SuppressWarnings("deprecation")
    public TzSmbMd4Provider() {
        super("TZSMBMD4", 1.0, "MD4 message digest for SMB logins");
        put("MessageDigest.MD4", "org.bouncycastle.jcajce.provider.digest.MD4$Digest");
    }
}
