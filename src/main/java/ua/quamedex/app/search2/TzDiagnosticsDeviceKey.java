package ua.quamedex.app.search2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import static ua.quamedex.app.search2.TzDiagnosticsUtil.*;

/**
 * Not yet joined (J23 device auth, issue 4): TzDiagnosticsUtil's device-key members, moved here
 * verbatim because they need AuthKeyManager, AuthKeyStore and ResumeDecoder, which join with J23.
 * Issue 4 moves them back into TzDiagnosticsUtil (ServerSession calls them there).
 */
public final class TzDiagnosticsDeviceKey {
    /**
     * Signs the UTF-8 bytes of message with the cached device key and returns Base64 without line
     * breaks.
     */
    public static String signWithDeviceKey(Context ctx, String message) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyEntry entry = (KeyEntry) getKeyMaterial(ctx).signer;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) entry.key);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * keyMaterial is created once under AUTH_V2_KEY_LOCK with the application context, and later
     * calls reuse it. The backend line is logged whenever the key id differs from the cached one,
     * which includes the first call because cachedKeyId starts empty.
     */
    public static AiAnswerCallback getKeyMaterial(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        AiAnswerCallback material;
        synchronized (AUTH_V2_KEY_LOCK) {
            if (keyMaterial == null) {
                Context appContext = context.getApplicationContext();
                SharedPreferences settings = appContext.getSharedPreferences(AUTH_V2_KEY_PREFS, Context.MODE_PRIVATE);
                AppSettings manager = new AppSettings(settings);
                AuthKeyManager keyManager = new AuthKeyManager(manager, new ResumeDecoder(1, (byte) 0), new AuthKeyStore(appContext, settings));
                keyMaterial = keyManager.loadOrCreate();
            }
            if (!keyMaterial.keyId.equals(cachedKeyId)) {
                cachedKeyId = keyMaterial.keyId;
                appendDiagnosticLog(context, "auth_v2_key_backend backend=" + BinaryCodec.describeBackend(keyMaterial.backend) + " keyId=" + keyMaterial.keyId);
            }
            material = keyMaterial;
        }
        return material;
    }
}
