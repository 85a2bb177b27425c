/*
 * Obtains, caches and applies a signed server session to outgoing requests. signRequest gets the
 * session from loadSession, which reuses the token and secret stored in the "server_session"
 * preferences while they have more than 90 seconds left and otherwise calls obtainSession.
 * obtainSession checks a shared backoff deadline, then runs enrollSession's four POSTs through
 * postJson: enroll challenge, signed enroll, session challenge and signed session request. Each
 * reply that carries serverTime refreshes a stored clock offset, which both the request timestamps
 * and the v2 expiry check use. clearOnAuthFailure wipes the stored session, so the next
 * loadSession enrolls again.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/** Server session handling for the auth v2 backend.
 *  <p>The device key is enrolled with a signed challenge, then a signed session
 *  challenge yields a session token and secret. Each request is signed with
 *  HMAC-SHA256 over
 *  {@code v1, timestamp, nonce, client, token, body} (newline-separated);
 *  see {@link #signRequest}. */
public abstract class ServerSession {
    /**
     * Shared by all threads; every read and write of blockedUntil here happens inside
     * synchronized(backoff).
     */
    public static final AuthBackoff backoff = new AuthBackoff();
    /**
     * Held by loadSession across the whole check-and-refresh, so threads with an expired session
     * enroll one at a time, and a waiting thread then re-reads the preferences the previous one
     * stored.
     */
    public static final Object sessionLock = new Object();

    /**
     * Reports failure as false instead of throwing, and in that case sets no session headers. The
     * body must be the exact bytes sent, because the signature covers them decoded as UTF-8; a
     * session refresh inside loadSession may do network work on the calling thread.
     */
    public static boolean signRequest(Context context, HttpURLConnection connection, byte[] body, String clientId) {
        if (context == null || body == null) return false;
        try {
            HttpResult session = loadSession(context.getApplicationContext());
            String secret = session.secret;
            String token = session.token;
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
                TzDiagnosticsUtil.appendDiagnosticLog(context, "server_session_sign_failed message=empty session");
                return false;
            }
            // The same client value goes into both the signed text and the header, so the server
            // can rebuild the string it verifies.
            String client = TextUtils.isEmpty(clientId) ? "server" : clientId;
            long offset = context
                    .getSharedPreferences("server_session", Context.MODE_PRIVATE)
                    .getLong("server_time_offset", 0L);
            // Server-corrected Unix seconds, e.g. device clock 1000 with stored offset 30 gives
            // "1030". Unlike loadSession, the offset is applied whatever auth_version is stored.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L + offset);
            // A random UUID without dashes, 32 hex characters.
            String nonce = java.util.UUID.randomUUID().toString().replace("-", "");
            // The field order and the newline separators must match what the server rebuilds; the
            // body comes last with no trailing newline.
            String signedText = "v1\n" + timestamp + "\n" + nonce + "\n"
                    + client + "\n" + token + "\n" + new String(body, StandardCharsets.UTF_8);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = android.util.Base64.encodeToString(
                    mac.doFinal(signedText.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
            // Every signed field except the body is echoed in a header.
            connection.setRequestProperty("X-TZ-Session-Auth-Version", "v1");
            connection.setRequestProperty("X-TZ-Session-Timestamp", timestamp);
            connection.setRequestProperty("X-TZ-Session-Nonce", nonce);
            connection.setRequestProperty("X-TZ-Session-Client", client);
            connection.setRequestProperty("X-TZ-Session-Token", token);
            connection.setRequestProperty("X-TZ-Session-Signature", signature);
            return true;
        } catch (Exception error) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "server_session_sign_failed message=" + describe(error));
            return false;
        }
    }

    /**
     * Returns the cached session only when token and secret are non-empty and expiry is more than
     * 90 seconds ahead; otherwise it enrolls through obtainSession, whose exceptions propagate.
     * Example: expiresAt 2000 with now 1909 gives 1910 > 1909, so it is reused; at now 1910 it
     * refreshes.
     */
    public static HttpResult loadSession(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        synchronized (sessionLock) {
        SharedPreferences prefs = context.getSharedPreferences("server_session", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        String secret = prefs.getString("secret", "");
        long expiresAt = prefs.getLong("expires_at", 0L);
        // A missing version counts as "legacy-v1", so no offset is added when judging older stored
        // sessions.
        String authVersion = prefs.getString("auth_version", "legacy-v1");
        long nowUnix = System.currentTimeMillis() / 1000L;
        // v2 stores expiry in server time; use the corrected "now" when judging it.
        if ("v2".equals(authVersion)) {
            nowUnix += prefs.getLong("server_time_offset", 0L);
        }
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret) && expiresAt - 90L > nowUnix) {
            return new HttpResult(token, secret, expiresAt);
        }
        return obtainSession(context);
        }
    }

    /**
     * Clears only on 401 or 403 whose body contains one of four session error phrases; other auth
     * failures keep the session. clear() also drops the clock offset and auth_version.
     */
    public static void clearOnAuthFailure(Context context, int status, String body) {
        if (context == null || (status != HttpURLConnection.HTTP_UNAUTHORIZED && status != HttpURLConnection.HTTP_FORBIDDEN)) return;
        // Matching is case-insensitive, and a null body never matches.
        String lower = body == null ? "" : body.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("session not found") || lower.contains("session capability denied")
                || lower.contains("bad session signature") || lower.contains("session expired")) {
            context.getApplicationContext()
                    .getSharedPreferences("server_session", Context.MODE_PRIVATE)
                    .edit().clear().apply();
            TzDiagnosticsUtil.appendDiagnosticLog(context, "server_session_invalidated status=" + status);
        }
    }

    // ---- auth v2 enrollment + HMAC session ----

    private static final String SESSION_URL = "https://tvsearch.example/search/session.php";

    /**
     * Builds a new object on each call; enrollSession adds its action fields onto the returned
     * object. The certificate fingerprint is best-effort and is sent as an empty string on any
     * failure.
     */
    public static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject deviceInfo = new JSONObject()
                .put("deviceId", TzDiagnosticsUtil.stableDeviceId(context))
                .put("appPackage", "ua.quamedex.app");
        // App-signing certificate fingerprint (hex SHA-256).
        String certSha256 = "";
        try {
            android.content.pm.Signature[] signatures;
            // API 28 and later read signingInfo; older releases use the deprecated signatures
            // field. Either way, only the first certificate in the array is hashed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo.hasMultipleSigners()) {
                    signatures = info.signingInfo.getApkContentsSigners();
                } else {
                    signatures = info.signingInfo.getSigningCertificateHistory();
                }
            } else {
                android.content.pm.PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures != null && signatures.length > 0) {
                byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
                // Uppercase hex, two characters per byte: byte 0xAB becomes "AB", so a 32-byte
                // digest gives 64 characters.
                char[] hex = "0123456789ABCDEF".toCharArray();
                char[] out = new char[digest.length * 2];
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF keeps negative bytes from sign-extending before the nibble
                    // shifts.
                    int value = digest[i] & 0xFF;
                    out[i * 2] = hex[value >>> 4];
                    out[i * 2 + 1] = hex[value & 0x0F];
                }
                certSha256 = new String(out);
            }
        } catch (Exception ignored) {
            // best-effort: the fingerprint is sent empty
        }
        deviceInfo.put("certSha256", certSha256);
        deviceInfo.put("appVersion", "2.1.33-tvquick")
                .put("appVersionCode", 245)
                .put("marketBuild", false)
                .put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                .put("device", android.os.Build.DEVICE)
                .put("product", android.os.Build.PRODUCT)
                .put("hardware", android.os.Build.HARDWARE)
                .put("androidRelease", android.os.Build.VERSION.RELEASE)
                .put("sdk", android.os.Build.VERSION.SDK_INT)
                .put("profile", DeviceProfile.detectProfile(context).displayName)
                .put("profileCode", DeviceProfile.getProfileCode(DeviceProfile.detectProfile(context).profileId))
                .put("profileIndex", DeviceProfile.getProfileNumber(DeviceProfile.detectProfile(context).profileId))
                .put("profileGroup", DeviceProfile.getProfileFamily(DeviceProfile.detectProfile(context).profileId));
        return deviceInfo;
    }

    /**
     * Posts JSON to the session endpoint and returns the parsed reply. A reply body that is not
     * JSON surfaces as JSONException. The server's "error" text is thrown as
     * IllegalStateException, and the connection is disconnected in every case.
     */
    public static JSONObject postJson(JSONObject body) throws IOException, JSONException {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(SESSION_URL).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Example-TV-Search/2.1.33-tvquick");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            // For non-2xx statuses getInputStream would throw, so the error stream is read to keep
            // the server's JSON error body.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseBody;
            // A missing stream gives an empty body, which new JSONObject then rejects with
            // JSONException.
            if (stream == null) {
                responseBody = "";
            } else {
                try (InputStream input = stream) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    responseBody = output.toString(StandardCharsets.UTF_8.name());
                }
            }
            JSONObject json = new JSONObject(responseBody);
            // Example: 200 with ok false throws; 202 with ok false is returned, so a
            // pending-enrollment reply reaches the caller; 403 throws whatever ok says.
            if (status >= 400 || (!json.optBoolean("ok", false) && status != HttpURLConnection.HTTP_ACCEPTED)) {
                throw new IllegalStateException(json.optString("error", "HTTP " + status));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fails fast, with no network call, while the backoff deadline is in the future.
     * elapsedRealtime counts from boot and is unaffected by wall-clock changes.
     */
    public static HttpResult obtainSession(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        long now = android.os.SystemClock.elapsedRealtime();
        boolean open;
        synchronized (backoff) {
            open = now >= backoff.blockedUntil;
        }
        if (!open) {
            throw new IllegalStateException("authorization temporarily unavailable; retry shortly");
        }
        try {
            HttpResult result = enrollSession(context);
            synchronized (backoff) {
                // Any success lifts a previous block at once.
                backoff.blockedUntil = 0L;
            }
            return result;
        } catch (Exception error) {
            long failedAt = android.os.SystemClock.elapsedRealtime();
            String message = describe(error);
            synchronized (backoff) {
                String lower = message == null ? "" : message.toLowerCase(java.util.Locale.ROOT);
                // Only pending enrollment and keystore failures delay the next attempt.
                if (lower.contains("enrollment pending") || lower.contains("pending approval") || lower.contains("keystore")
                        || lower.contains("keymint") || lower.contains("failed to construct key object")) {
                    // The next attempt is allowed only after retryDelayMs has passed. Other
                    // errors, such as timeouts, leave the deadline unchanged, so a later call
                    // retries immediately.
                    backoff.blockedUntil = failedAt + backoff.retryDelayMs;
                }
            }
            TzDiagnosticsUtil.appendDiagnosticLog(context, "auth_v2_session_pending_or_failed message=" + describe(error));
            // Rethrows the original exception, so callers see the real cause rather than a
            // wrapper.
            throw error;
        }
    }

    /**
     * Runs all four steps in every call and writes the new session to preferences only after both
     * signatures are accepted. In the signed payloads a null deviceId or keyId becomes empty;
     * otherwise deviceId is trimmed and uppercased and keyId trimmed and lowercased, while the
     * JSON fields carry the raw values.
     */
    public static HttpResult enrollSession(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String deviceId = TzDiagnosticsUtil.stableDeviceId(context);
        String keyId = TzDiagnosticsUtil.getKeyMaterial(context).keyId;

        // 1) enrollment challenge, 2) signed enroll.
        JSONObject challenge = postJson(new JSONObject()
                .put("action", "challenge").put("purpose", "enroll").put("deviceId", deviceId));
        // The offset is stored before the challenge is validated, so even a rejected challenge
        // updates the clock correction.
        storeServerTime(context, challenge);
        checkChallenge(challenge);
        String signaturePayload = AiAdvisorHelper.buildSignaturePayload(
                "tz-auth-v2", "enroll", challenge.getString("challengeId"),
                challenge.getString("nonce"), String.valueOf(challenge.getLong("expiresAt")),
                deviceId == null ? "" : deviceId.trim().toUpperCase(java.util.Locale.US),
                keyId == null ? "" : keyId.trim().toLowerCase(java.util.Locale.US));
        JSONObject enrollRequest = buildDeviceInfo(context)
                .put("action", "enroll")
                .put("challengeId", challenge.getString("challengeId"));
        // The key bytes are copied before Base64 encoding.
        byte[] publicKeyDer = (byte[]) TzDiagnosticsUtil.getKeyMaterial(context).publicKey;
        JSONObject enrollResponse = postJson(enrollRequest
                .put("publicKey", android.util.Base64.encodeToString(
                        java.util.Arrays.copyOf(publicKeyDer, publicKeyDer.length), android.util.Base64.NO_WRAP))
                .put("signature", TzDiagnosticsUtil.signWithDeviceKey(context, signaturePayload)));
        // A 202 reply without ok lands here. Its message, or the default "enrollment pending
        // approval", is what obtainSession matches to start the backoff.
        if (!enrollResponse.optBoolean("ok", false) || !"approved".equals(enrollResponse.optString("status"))) {
            throw new IllegalStateException(enrollResponse.optString("message", "enrollment pending approval"));
        }

        // 3) session challenge, 4) signed session request.
        JSONObject sessionChallenge = postJson(new JSONObject()
                .put("action", "challenge").put("purpose", "session").put("deviceId", deviceId)
                .put("keyId", keyId));
        storeServerTime(context, sessionChallenge);
        checkChallenge(sessionChallenge);
        String sessionPayload = AiAdvisorHelper.buildSignaturePayload(
                "tz-auth-v2", "session", sessionChallenge.getString("challengeId"),
                sessionChallenge.getString("nonce"), String.valueOf(sessionChallenge.getLong("expiresAt")),
                deviceId == null ? "" : deviceId.trim().toUpperCase(java.util.Locale.US),
                keyId == null ? "" : keyId.trim().toLowerCase(java.util.Locale.US));
        JSONObject sessionResponse = postJson(buildDeviceInfo(context)
                .put("action", "session")
                .put("keyId", keyId)
                .put("challengeId", sessionChallenge.getString("challengeId"))
                .put("signature", TzDiagnosticsUtil.signWithDeviceKey(context, sessionPayload)));

        // optString and optLong defaults turn missing fields into empty or zero values, which the
        // check below rejects as "empty session".
        String token = sessionResponse.optString("sessionToken", "");
        String secret = sessionResponse.optString("sessionSecret", "");
        long expiresAt = sessionResponse.optLong("expiresAt", 0L);
        HttpResult session = new HttpResult(token, secret, expiresAt);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret) || expiresAt <= 0) {
            throw new IllegalStateException("empty session");
        }
        // The offset is refreshed before skewedNow is computed, so the logged TTL uses this
        // reply's clock.
        storeServerTime(context, sessionResponse);
        // Setting auth_version to "v2" makes loadSession judge this expiry against
        // server-corrected time.
        context.getSharedPreferences("server_session", Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putString("secret", secret)
                .putLong("expires_at", expiresAt)
                .putString("auth_version", "v2")
                .apply();
        long skewedNow = System.currentTimeMillis() / 1000L
                + context.getSharedPreferences("server_session", Context.MODE_PRIVATE).getLong("server_time_offset", 0L);
        // The TTL is clamped at zero, so an already-expired session logs 0 rather than a negative
        // number.
        TzDiagnosticsUtil.appendDiagnosticLog(context, "server_session_loaded auth=v2 ttl=" + Math.max(0, expiresAt - skewedNow));
        return session;
    }

    /** Stores the offset between server and device clock; it corrects request
     *  timestamps and the session expiry check. */
    public static void storeServerTime(Context context, JSONObject response) {
        // A missing or non-positive serverTime keeps the previous offset. Example: serverTime
        // 1000050 with device time 1000000 stores 50.
        long serverTime = response.optLong("serverTime", 0L);
        if (serverTime <= 0) return;
        long offset = serverTime - System.currentTimeMillis() / 1000L;
        context.getSharedPreferences("server_session", Context.MODE_PRIVATE).edit()
                .putLong("server_time_offset", offset).apply();
    }

    /**
     * Accepts a challenge only if ok is true and expiresAt is strictly after serverTime and at
     * most 180 seconds later. Example: serverTime 1000 accepts expiresAt 1180 but rejects 1181 and
     * 1000. Missing fields throw JSONException.
     */
    public static void checkChallenge(JSONObject challenge) throws JSONException {
        if (!challenge.optBoolean("ok", false)) {
            throw new IllegalStateException("invalid auth v2 challenge");
        }
        long serverTime = challenge.getLong("serverTime");
        long expiresAt = challenge.getLong("expiresAt");
        if (expiresAt <= serverTime || expiresAt - serverTime > 180) {
            throw new IllegalStateException("invalid auth v2 challenge");
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, so logs
     * and the backoff matching always get non-empty text.
     */
    public static String describe(Exception error) {
        String message = error.getMessage();
        return TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message;
    }
}
