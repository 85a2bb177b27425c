/*
 * Holds one of three kinds of state, chosen by the constructor that built the instance: a list of
 * URL-encoded parameters, a context plus preferences for loading a stored key envelope, or an AI
 * answer callback with some text. The storage and context fields are typed Object, and each
 * instance method casts them to the types set by one particular constructor, so calling a method
 * on an instance built another way throws ClassCastException. loadEnvelope relies on the wrap key
 * already existing in the Android Keystore, because it asks getOrCreateWrapKey not to create one.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ua.quamedex.app.MainActivity;

public final class AuthKeyStore implements NamedSink {
    /**
     * Holds a String for the two text constructors and a Context for the preferences constructor.
     */
    public final Object context;
    /**
     * Holds an ArrayList of encoded pairs, a SharedPreferences, or an AiAnswerCallback, matching
     * the constructor used.
     */
    public final Object storage;

    public AuthKeyStore(String text) {
        this.storage = new ArrayList();
        this.context = text;
    }

    public AuthKeyStore(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.storage = sharedPreferences;
    }

    /**
     * Loads the Android Keystore with a null parameter and looks up the alias; an existing
     * secret-key entry is returned as is, so repeated calls with create true generate the key only
     * once. If the entry is absent or is not a secret key and create is false, it throws
     * SecurityException.
     */
    public static SecretKey getOrCreateWrapKey(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("syvolix.auth.v2.wrap.aes256", null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        if (!create) {
            throw new SecurityException("wrapped auth v2 AES key missing");
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Because randomized encryption is required, callers cannot supply their own IV when
        // encrypting with GCM.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("syvolix.auth.v2.wrap.aes256", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).setKeySize(256).setUserAuthenticationRequired(false);
        // The generated key is kept in the Keystore under the same alias, so the next lookup finds
        // it.
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    @Override
    public void onError(String message) {
        // This cast fails unless the instance came from the callback constructor.
        AiAnswerCallback aiAnswerCallback = (AiAnswerCallback) this.storage;
        // Rendering is posted to the activity's main handler, so it runs on that handler's thread
        // whatever thread reports the error. The stored text and the message go into the runnable.
        MainActivity.getMainHandler((MainActivity) aiAnswerCallback.activity).post(new AiResultsRunnable(this, aiAnswerCallback.requestId, aiAnswerCallback.query, (String) this.context, (AiMode) aiAnswerCallback.mode, message));
    }

    public AiAnswerCallback loadEnvelope() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing preference reads as empty, which leads to the SecurityException below.
        String envelope = ((SharedPreferences) this.storage).getString("wrapped_envelope", "");
        if (!TextUtils.isEmpty(envelope)) {
            // Passes false, so a missing wrap key throws SecurityException instead of a fresh key
            // being created. The package name is passed to the unwrap step along with the
            // envelope.
            return TzDiagnosticsUtil.createKeyMaterial(2, WrappedKeys.unwrapKeyPair(((Context) this.context).getPackageName(), envelope, getOrCreateWrapKey(false)));
        }
        throw new SecurityException("wrapped auth v2 key envelope missing");
    }

    /**
     * Empty or null keys and null values are skipped without error, but an empty value is kept and
     * gives "k=". Both parts are encoded as UTF-8, so key "a b" with value "x&y" becomes
     * "a+b=x%26y".
     */
    public void addEncodedParam(String key, String value) throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(key) && value != null) {
            ((ArrayList) this.storage).add(URLEncoder.encode(key, StandardCharsets.UTF_8.name()) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
        }
    }

    @Override
    public void onResults(List list) {
        // Renders directly on the calling thread, unlike onError.
        AiAnswerCallback aiAnswerCallback = (AiAnswerCallback) this.storage;
        // Passes an empty string where onError passes the stored text.
        MainActivity.renderAiResultsFrom(aiAnswerCallback.requestId, aiAnswerCallback.query, "", list, (MainActivity) aiAnswerCallback.activity, (AiMode) aiAnswerCallback.mode);
    }

    public AuthKeyStore(AiAnswerCallback aiAnswerCallback, String text) {
        this.storage = aiAnswerCallback;
        this.context = text;
    }
}
