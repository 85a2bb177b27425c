// Stands in for the vendor's device-auth service (session.php): challenge, signed enrolment, signed session, and the X-TZ-Session-* request check.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Session {
    static final long CHALLENGE_TTL = 120, SESSION_TTL = 3600, CLOCK_SKEW = 300;
    private record Challenge(String purpose, String deviceId, String nonce, long expiresAt) {}
    private record Device(PublicKey key, String keyId, boolean approved) {}
    private record Open(String secret, long expiresAt) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Challenge> CHALLENGES = new ConcurrentHashMap<>();
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Open> SESSIONS = new ConcurrentHashMap<>();
    private static final Set<String> SEEN_NONCES = ConcurrentHashMap.newKeySet();
    private static volatile boolean hold;

    static {
        StandInServer.onReset(() -> {
            CHALLENGES.clear(); DEVICES.clear(); SESSIONS.clear(); SEEN_NONCES.clear();
            hold = false;
        });
    }

    private Session() {}

    /** GET /_session/hold?on=1 makes every enrolment answer 202 "enrollment pending approval" until on=0 or reset. */
    static Reply hold(Exchange ex) {
        hold = "1".equals(ex.param("on"));
        return Reply.text(200, "hold=" + hold);
    }

    /** POST JSON {action: challenge|enroll|session, ...} as ServerSession.enrollSession sends it. */
    static Reply session(Exchange ex) throws Exception {
        Map<String, Object> in = Json.object(ex.text());
        if (!"POST".equals(ex.method()) || in == null) return fail(400, "invalid json");
        String deviceId = Json.str(in, "deviceId").toUpperCase(Locale.US);
        if (deviceId.isEmpty()) return fail(400, "deviceId required");
        switch (Json.str(in, "action")) {
            case "challenge": {
                String purpose = Json.str(in, "purpose");
                if (!purpose.equals("enroll") && !purpose.equals("session")) return fail(400, "unknown purpose");
                String id = random(16), nonce = random(16);
                long expiresAt = now() + CHALLENGE_TTL;
                CHALLENGES.put(id, new Challenge(purpose, deviceId, nonce, expiresAt));
                return ok("challengeId", id, "nonce", nonce, "expiresAt", expiresAt);
            }
            case "enroll": {
                byte[] der;
                PublicKey key;
                try {
                    der = Base64.getMimeDecoder().decode(Json.str(in, "publicKey"));
                    key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
                } catch (Exception e) {
                    return fail(400, "bad public key");
                }
                if (((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) return fail(400, "P-256 key required");
                String keyId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
                Reply bad = checkSigned(in, "enroll", deviceId, keyId, key);
                if (bad != null) return bad;
                DEVICES.put(deviceId, new Device(key, keyId, !hold));
                if (hold) return Reply.json(202, Json.obj("ok", false, "status", "pending",
                        "message", "enrollment pending approval", "serverTime", now()));
                return ok("status", "approved", "keyId", keyId);
            }
            case "session": {
                String keyId = Json.str(in, "keyId").toLowerCase(Locale.US);
                Device device = DEVICES.get(deviceId);
                if (device == null || !device.keyId.equals(keyId)) return fail(403, "device not enrolled");
                if (!device.approved) return fail(403, "enrollment pending approval");
                Reply bad = checkSigned(in, "session", deviceId, keyId, device.key);
                if (bad != null) return bad;
                String token = random(24), secret = random(32);
                long expiresAt = now() + SESSION_TTL;
                SESSIONS.put(token, new Open(secret, expiresAt));
                return ok("sessionToken", token, "sessionSecret", secret, "expiresAt", expiresAt);
            }
            default:
                return fail(400, "unknown action");
        }
    }

    /**
     * The check every signed endpoint runs first: null when the X-TZ-Session-* headers carry a valid
     * HMAC-SHA256 over "v1\n"+ts+"\n"+nonce+"\n"+client+"\n"+token+"\n"+body, else the 401 reply
     * whose error text ServerSession.clearOnAuthFailure recognises.
     */
    public static Reply verify(Exchange ex) throws Exception {
        String token = ex.header("X-TZ-Session-Token");
        Open open = token == null ? null : SESSIONS.get(token);
        if (open == null) return fail(401, "session not found");
        if (open.expiresAt <= now()) return fail(401, "session expired");
        String ts = ex.header("X-TZ-Session-Timestamp"), nonce = ex.header("X-TZ-Session-Nonce");
        String client = ex.header("X-TZ-Session-Client"), signature = ex.header("X-TZ-Session-Signature");
        long time;
        try { time = Long.parseLong(String.valueOf(ts)); } catch (NumberFormatException e) { time = Long.MIN_VALUE; }
        boolean fresh = Math.abs(time - now()) <= CLOCK_SKEW && nonce != null && !nonce.isEmpty()
                && SEEN_NONCES.add(token + ":" + nonce);
        if (!"v1".equals(ex.header("X-TZ-Session-Auth-Version")) || !fresh || client == null || signature == null)
            return fail(401, "bad session signature");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(open.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] want = mac.doFinal(("v1\n" + ts + "\n" + nonce + "\n" + client + "\n" + token + "\n" + ex.text())
                .getBytes(StandardCharsets.UTF_8));
        byte[] got;
        try { got = Base64.getMimeDecoder().decode(signature); } catch (IllegalArgumentException e) { got = new byte[0]; }
        return MessageDigest.isEqual(want, got) ? null : fail(401, "bad session signature");
    }

    /** Consumes the named challenge and checks the device's ECDSA signature over the tz-auth-v2 payload. */
    private static Reply checkSigned(Map<String, Object> in, String purpose, String deviceId, String keyId, PublicKey key)
            throws Exception {
        String id = Json.str(in, "challengeId");
        Challenge c = CHALLENGES.remove(id);
        if (c == null || !c.purpose.equals(purpose) || !c.deviceId.equals(deviceId)) return fail(400, "unknown challenge");
        if (c.expiresAt < now()) return fail(400, "challenge expired");
        String payload = String.join("\n", "tz-auth-v2", purpose, id, c.nonce, String.valueOf(c.expiresAt), deviceId, keyId);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = verifier.verify(Base64.getMimeDecoder().decode(Json.str(in, "signature")));
        } catch (Exception e) {
            valid = false;
        }
        return valid ? null : fail(401, "bad " + purpose + " signature");
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Reply ok(Object... kv) {
        Map<String, Object> m = Json.obj("ok", true, "serverTime", now());
        m.putAll(Json.obj(kv));
        return Reply.json(200, m);
    }

    static Reply fail(int status, String error) {
        return Reply.json(status, Json.obj("ok", false, "error", error, "serverTime", now()));
    }
}
