/*
 * Multiplexes unrelated roles over one class, chosen by mode. The three-argument constructor
 * builds the key role (mode 0), which finds or creates the app's auth v2 signing identity. Mode 2
 * takes results or errors from a search call and routes them into MainActivity. In other modes,
 * the callbacks post tasks to the main thread, and the Logger methods turn log calls into LogEvent
 * objects on a queue. The owner, payload and partner slots are untyped, so each method casts them
 * to what its role expects, and a method called in the wrong role fails with ClassCastException.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ua.quamedex.app.MainActivity;

public final class AuthKeyManager implements Logger, NamedSink {
    // Role of this instance; the three slots below hold different objects per role.
    public final int mode;
    /**
     * Holds the cached identity in the key role, the search callback in mode 2, the activity for
     * other callbacks, or the LinkedBlockingQueue of events for logging.
     */
    public Object owner;
    /**
     * Holds AppSettings in the key role, the server result list in mode 2, the MovieSuggestion
     * state for other callbacks, or the logger name String.
     */
    public Object payload;
    /**
     * Holds the AuthKeyStore in the key role, the query String in mode 2, the LocalMediaItem
     * callback for other callbacks, or the LogDispatcher for logging.
     */
    public Object partner;

    /**
     * Leaves all three slots null; they are public and must be assigned before any method that
     * casts and dereferences them.
     */
    public AuthKeyManager() { mode = 1; }

    /**
     * nativeSigner is not stored, because the native backend is reached through ResumeDecoder's
     * static methods; resolve and createWrappedIdentity rely on this slot layout.
     */
    public AuthKeyManager(AppSettings prefs, ResumeDecoder nativeSigner, AuthKeyStore wrapped) { this.mode = 0; this.payload = prefs; this.partner = wrapped; }

    public AuthKeyManager(Object owner, Object payload, Object partner, int mode) { this.mode = mode; this.owner = owner; this.payload = payload; this.partner = partner; }

    /**
     * Each identity that resolve or createWrappedIdentity hands out passes through here, so a key
     * whose backend differs from the one its branch expected is rejected rather than cached.
     */
    public static void checkBackend(AiAnswerCallback identity, int backend) {
        if (identity.backend != backend) {
            throw new SecurityException("auth v2 key backend mismatch");
        }
    }

    @Override
    public void onError(String message) {
        switch (mode) {
            // Takes the generation and label from the search callback and posts them, with the
            // message, request target, server results in payload and query in partner, to the main
            // thread as one failure task.
            case 2: {
                AiAnswerCallback search = (AiAnswerCallback) owner;
                Handler handler = MainActivity.getMainHandler((MainActivity) search.host);
                ArrayList serverResults = (ArrayList) payload;
                String query = (String) partner;
                int generation = search.backend;
                String label = search.label;
                SearchTarget target = (SearchTarget) search.request;
                handler.post(new AiFailureTask(this, generation, label, message, target, serverResults, query));
                return;
            }
            // Other modes post a CallbackTask with code 7 for the state and callback; the error
            // message is not passed on.
            default: {
                Handler handler = MainActivity.getMainHandler((MainActivity) owner);
                LocalMediaItem callback = (LocalMediaItem) partner;
                MovieSuggestion state = (MovieSuggestion) payload;
                handler.post(new CallbackTask(this, state, callback, 7));
                return;
            }
        }
    }

    @Override
    public void onResults(List list) {
        switch (mode) {
            case 2: {
                // A null list counts as no results, so the merge and the size in the log line
                // never see null.
                if (list == null) {
                    list = Collections.emptyList();
                }
                AiAnswerCallback search = (AiAnswerCallback) owner;
                MainActivity activity = (MainActivity) search.host;
                ArrayList serverResults = (ArrayList) payload;
                List merged = MainActivity.mergeResults(activity, serverResults, list);
                // The log line records the backend field as the generation together with the
                // server, tmdb and merged sizes.
                TzDiagnosticsUtil.appendDiagnosticLog(activity, "ai_search_merge generation=" + search.backend + " server=" + serverResults.size() + " tmdb=" + list.size()
                        + " merged=" + merged.size());
                // Merged results go to the answer view when an answer is pending for this target
                // and label, otherwise to plain search results. Unlike onError, this runs on the
                // calling thread and is not posted.
                if (MainActivity.isAnswerPending(activity, (SearchTarget) search.request, search.label, merged)) {
                    MainActivity.applyAnswerResults(search.backend, search.label, (String) partner, merged, activity, (SearchTarget) search.request);
                } else {
                    MainActivity.applySearchResults(search.backend, search.label, (String) partner, merged, activity, (SearchTarget) search.request);
                }
                return;
            }
            // Other modes post a NetworkTask with code 8 carrying the list as given, which may
            // still be null, since the null check exists only in mode 2.
            default: {
                Handler handler = MainActivity.getMainHandler((MainActivity) owner);
                LocalMediaItem callback = (LocalMediaItem) partner;
                MovieSuggestion state = (MovieSuggestion) payload;
                handler.post(new NetworkTask(this, state, list, callback, 8));
                return;
            }
        }
    }

    /**
     * Creates a P-256 key pair in software, seals the private key with the wrap key, stores the
     * sealed envelope in preferences and returns an identity on backend 2. It refuses to run when
     * an envelope is already stored, so an existing wrapped identity is never replaced by this
     * method.
     */
    public AiAnswerCallback createWrappedIdentity() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        final AuthKeyStore store = (AuthKeyStore) partner;
        final SharedPreferences storage = (SharedPreferences) store.storage;
        if (!TextUtils.isEmpty(storage.getString("wrapped_envelope", ""))) {
            throw new SecurityException("wrapped auth v2 identity already exists");
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        final KeyPair pair = generator.generateKeyPair();
        TzDiagnosticsUtil.verifyKeyPair(pair);
        final SecretKey key = AuthKeyStore.getOrCreateWrapKey(true);
        final Context context = (Context) store.context;
        final String packageName = context.getPackageName();
        WrappedKeys.checkKeyPair(pair);
        final byte[] publicKey = pair.getPublic().getEncoded();
        // The key id is the hex SHA-256 of the encoded public key, 64 characters for the 32-byte
        // digest, so it changes with every new key pair.
        final String keyId = WrappedKeys.toHex(MessageDigest.getInstance("SHA-256").digest(publicKey));
        final byte[] privateKey = pair.getPrivate().getEncoded();
        byte[] publicCopy;
        byte[] ivCopy;
        byte[] ciphertext;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider generates one; anything but the 12-byte GCM nonce
            // size is rejected before sealing.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            final byte[] iv = cipher.getIV();
            if (iv == null || iv.length != 12) {
                throw new SecurityException("invalid provider-generated GCM IV");
            }
            // The AAD binds package name, key id and public key to the ciphertext, so GCM's tag
            // check fails if any of them differs at decryption.
            cipher.updateAAD(WrappedKeys.buildAad(packageName, keyId, publicKey));
            final byte[] sealed = cipher.doFinal(privateKey);
            // The copies are made inside the try, so the finally that zeroes privateKey runs
            // whether sealing succeeds or throws.
            publicCopy = Arrays.copyOf(publicKey, publicKey.length);
            ivCopy = Arrays.copyOf(iv, iv.length);
            ciphertext = Arrays.copyOf(sealed, sealed.length);
        } finally {
            // Wipe the plain private key bytes.
            Arrays.fill(privateKey, (byte) 0);
        }
        // The JSON is built by hand; every value is hex or a number, so no escaping is needed.
        final String envelope = "{\"schema\":1,\"keyId\":\"" + keyId + "\",\"publicKey\":\"" + WrappedKeys.toHex(publicCopy) + "\",\"iv\":\"" + WrappedKeys.toHex(ivCopy)
                + "\",\"ciphertext\":\"" + WrappedKeys.toHex(ciphertext) + "\"}";
        // commit writes synchronously and reports failure; the entry is then removed, so the
        // already-exists check does not block a retry.
        if (!storage.edit().putString("wrapped_envelope", envelope).commit()) {
            storage.edit().remove("wrapped_envelope").commit();
            throw new IllegalStateException("wrapped key persistence failed");
        }
        // Reads the envelope back and trial-unwraps it before returning; any failure removes it,
        // so the next call creates a fresh identity instead of loading a broken one.
        try {
            final String stored = storage.getString("wrapped_envelope", "");
            if (!envelope.equals(stored)) {
                throw new SecurityException("wrapped key readback mismatch");
            }
            WrappedKeys.unwrapKeyPair(context.getPackageName(), stored, key);
        } catch (final Exception readbackError) {
            storage.edit().remove("wrapped_envelope").commit();
            throw readbackError;
        }
        // Builds the returned identity from a second unwrap of the local envelope string; storing
        // backend 2's label afterwards gives later resolve calls a marker to follow.
        final AiAnswerCallback created = TzDiagnosticsUtil.createKeyMaterial(2, WrappedKeys.unwrapKeyPair(context.getPackageName(), envelope, key));
        checkBackend(created, 2);
        final String label = DiagnosticLog.backendLabel(created.backend);
        ((AppSettings) payload).storeAuthLabel(label);
        return created;
    }

    /**
     * Returns the cached identity, or searches in a fixed order: an existing Android Keystore
     * alias wins, then the stored backend marker, then a stored envelope, and only when none
     * applies is a new identity created. marked is the first of the first two BACKENDS values
     * whose label equals the marker, or 0. A marker naming backend 1 without the alias, or a
     * non-empty marker matching neither value, throws instead of creating a new key.
     */
    public synchronized AiAnswerCallback resolve() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final AiAnswerCallback cached = (AiAnswerCallback) owner;
        if (cached != null) return cached;
        final AppSettings settings = (AppSettings) payload;
        final AuthKeyStore wrapped = (AuthKeyStore) partner;
        final String marker = settings.prefs.getString("backend", "");
        final int[] backends = new int[2];
        System.arraycopy(DiagnosticLog.BACKENDS, 0, backends, 0, 2);
        int marked = 0;
        for (final int value : backends) if (DiagnosticLog.backendLabel(value).equals(marker)) { marked = value; break; }
        // load(null) must run before the AndroidKeyStore can be queried.
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        final boolean hardwareAlias = store.containsAlias("syvolix.auth.v2.p256");
        if (hardwareAlias) { final AiAnswerCallback loaded = ResumeDecoder.loadAuthKeyPair(); checkBackend(loaded, 1); owner = loaded; settings.storeAuthLabel(DiagnosticLog.backendLabel(loaded.backend)); return (AiAnswerCallback) owner; }
        if (marked == 1) throw new SecurityException("native key missing");
        // Backend 2 was already recorded here, so the label is not stored again.
        if (marked == 2) { final AiAnswerCallback loaded = wrapped.loadEnvelope(); checkBackend(loaded, marked); owner = loaded; return loaded; }
        if (marker != null && !marker.isEmpty()) throw new SecurityException("unknown auth v2 key backend marker");
        // With no marker but a stored envelope, it loads the envelope and records its label, so
        // later calls take the marked path.
        if (!TextUtils.isEmpty(((SharedPreferences) wrapped.storage).getString("wrapped_envelope", ""))) { final AiAnswerCallback loaded = wrapped.loadEnvelope(); checkBackend(loaded, 2); owner = loaded; settings.storeAuthLabel(DiagnosticLog.backendLabel(loaded.backend)); return (AiAnswerCallback) owner; }
        // A native failure recorded earlier sends creation straight to the wrapped software key.
        if (settings.prefs.getBoolean("native_blocked", false)) {
            final AiAnswerCallback created = createWrappedIdentity();
            owner = created;
            return created;
        }
        // Example: with an empty marker, no alias, no envelope and no blocked flag, native
        // creation runs first. If it throws, any leftover alias is deleted, native_blocked becomes
        // true, and createWrappedIdentity stores its label, so a later resolve in a fresh instance
        // follows that marker.
        try {
            final AiAnswerCallback created = ResumeDecoder.createAuthKeyPair(); checkBackend(created, 1); owner = created; settings.storeAuthLabel(DiagnosticLog.backendLabel(created.backend)); return (AiAnswerCallback) owner;
        } catch (final Exception nativeError) {
            // A failed native attempt may leave the alias behind, and deleting it stops the next
            // resolve from loading a half-made key at the alias check. If the check itself fails,
            // its error is added to the native error as suppressed, and the native error is
            // thrown.
            if (!hardwareAlias) {
                final boolean leftover;
                try {
                    final KeyStore check = KeyStore.getInstance("AndroidKeyStore"); check.load(null);
                    leftover = check.containsAlias("syvolix.auth.v2.p256");
                } catch (final Exception checkError) { nativeError.addSuppressed(checkError); throw nativeError; }
                if (leftover) { final KeyStore cleanup = KeyStore.getInstance("AndroidKeyStore"); cleanup.load(null); if (cleanup.containsAlias("syvolix.auth.v2.p256")) cleanup.deleteEntry("syvolix.auth.v2.p256"); }
            }
            // The flag is committed before the wrapped key is created, so later attempts skip
            // native creation; if it cannot be stored, the method throws.
            if (!settings.prefs.edit().putBoolean("native_blocked", true).commit()) throw new IllegalStateException("auth v2 native failure marker persistence failed");
            final AiAnswerCallback created = createWrappedIdentity();
            owner = created;
            return created;
        }
    }
    /**
     * All level checks report enabled, so callers never skip building a message for this logger.
     */
    @Override public boolean isTraceEnabled() { return true; }
    @Override public boolean isEnabled() { return true; }
    @Override public boolean isDebugEnabled() { return true; }
    @Override public String getName() { return (String) payload; }
    @Override public void logMarker(final LogMarker marker) { enqueue(new Object[]{marker}); }
    /**
     * A trailing Throwable is stripped before queuing, and the Throwable itself is not queued:
     * log("a", "b", ex) queues {"a", "b"}, and log(ex) queues an empty array.
     */
    @Override public void log(final Object... parts) { final Throwable error = parts.length == 0 ? null : (parts[parts.length - 1] instanceof Throwable ? (Throwable) parts[parts.length - 1] : null); if (error != null) { if (parts.length == 0) throw new IllegalStateException("non-sensical empty or null argument array"); final Object[] message = new Object[parts.length - 1]; if (message.length > 0) System.arraycopy(parts, 0, message, 0, message.length); enqueue(message); } else enqueue(parts); }
    @Override public void logPair(final String key, final String value) { enqueue(new Object[]{key, value}); }
    @Override public void logWarn(final String message, final LogArgs args) { enqueue(new Object[]{message, args}); }
    /**
     * Each call adds one LogEvent bound to the dispatcher in partner to the queue in owner;
     * LinkedBlockingQueue.add throws IllegalStateException if a bounded queue is full.
     */
    public void enqueue(final Object[] parts) { final LogEvent event = new LogEvent(); event.dispatcher = (LogDispatcher) partner; event.args = parts; ((LinkedBlockingQueue) owner).add(event); }
    @Override public void logInfo(final String msg) { enqueue(null); }
    @Override public void logTrace(final String msg) { enqueue(null); }
    @Override public void logDebug(final String msg) { enqueue(null); }
    @Override public void logFail(final String msg) { enqueue(null); }
    @Override public void logNotice(final String msg) { enqueue(null); }
    @Override public void logException(final Exception t, final String msg) { enqueue(null); }
    @Override public void logIo(final String msg, final IOException t) { enqueue(null); }
    @Override public void logWarnException(final Exception t, final String msg) { enqueue(null); }
    @Override public void logError(final Exception t, final String msg) { enqueue(null); }
    @Override public void logFatalException(final Exception t, final String msg) { enqueue(null); }
}
