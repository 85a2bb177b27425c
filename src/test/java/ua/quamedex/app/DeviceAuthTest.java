/*
 * Exercises device authentication end to end under Robolectric. Each test signs a request to the
 * movie database proxy through TmdbSearcher and reads the status and body the way its callers do.
 * It then lets ServerSession clear stored credentials when the server refuses the signature. The
 * session server is steered and inspected through StandIns control calls, such as failing a route,
 * holding enrolment or reading the last action. The tests then read back the "server_session"
 * preferences and the key-material backend number. freshDevice resets the server before each test,
 * so every test starts by enrolling again.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import device.AndroidKeyStoreStandIn;
import standin.StandIns;
import ua.quamedex.app.search2.ServerSession;
import ua.quamedex.app.search2.TmdbSearcher;
import ua.quamedex.app.search2.TzDiagnosticsUtil;

/**
 * Device auth: the device key, its enrolment and the server session behind every signed call,
 * driven as TmdbSearcher signs its proxy requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
    /**
     * Route key passed to StandIns.control to read the last request on the session endpoint or to
     * make it fail with a given status.
     */
    static final String SESSION_ROUTE = "tvsearch.example/search/session.php";

    @Before
    public void freshDevice() {
        Steps.freshServer();
    }

    /** A signed POST to the TMDB proxy, made by TmdbSearcher.openTmdbConnection and read as its callers read it; returns status and body. */
    static Object[] signedTmdbCall(Context ctx) throws Exception {
        HttpURLConnection c = new TmdbSearcher(ctx).openTmdbConnection("https://api.themoviedb.org/3/search/multi?query=Dune");
        int code = c.getResponseCode();
        // HttpURLConnection.getInputStream throws for error statuses, so anything outside 200..299
        // is read from the error stream to keep the server's message.
        String text = TmdbSearcher.readStream(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
        // Runs before returning, as production callers do, so a refused call wipes the stored
        // token and secret; the wrong-secret test checks exactly that wipe.
        ServerSession.clearOnAuthFailure(ctx, code, text);
        return new Object[] {code, text};
    }

    /**
     * Preferences file holding the session's "token" and "secret"; the tests read it and write to
     * it directly.
     */
    static SharedPreferences session(Context ctx) {
        return ctx.getSharedPreferences("server_session", Context.MODE_PRIVATE);
    }

    @Test
    public void firstSignedCallEnrolsAndOpensASessionWhichTheNextCallReuses() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[] first = signedTmdbCall(act.getApplicationContext());
        assertEquals(first[1].toString(), 200, first[0]);
        assertTrue(first[1].toString(), first[1].toString().contains("Dune"));
        // The session step was the last thing the session server saw, and its token is kept.
        assertEquals("session", new JSONObject(StandIns.control("last?route=" + SESSION_ROUTE)).getString("action"));
        // The empty default makes a missing token fail the check, not just an absent file.
        assertFalse(session(act).getString("token", "").isEmpty());
        // Backend 1 is expected when the keystore can create the key; the wrapped-key test below
        // expects 2 when it cannot.
        assertEquals(1, TzDiagnosticsUtil.getKeyMaterial(act).backend);
        // With the session server down, the next call still goes through on the stored session.
        StandIns.control("fail?route=" + SESSION_ROUTE + "&status=503");
        Object[] second = signedTmdbCall(act.getApplicationContext());
        assertEquals(second[1].toString(), 200, second[0]);
    }

    @Test
    public void aRequestSignedWithAWrongSecretIsRefusedAndTheSessionWiped() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(200, signedTmdbCall(ctx)[0]);
        // commit writes synchronously, so the wrong secret is in place before the next call signs
        // with it; the token is left intact, so the server sees a known session whose signature
        // does not match.
        session(ctx).edit().putString("secret", "not-the-secret").commit();
        Object[] refused = signedTmdbCall(ctx);
        assertEquals(401, refused[0]);
        assertTrue(refused[1].toString(), refused[1].toString().contains("bad session signature"));
        // Both values are cleared by clearOnAuthFailure after the 401.
        assertEquals("", session(ctx).getString("token", ""));
        assertEquals("", session(ctx).getString("secret", ""));
    }

    @Test
    public void anUnapprovedEnrolmentLeavesNoAuthorizationAndBacksOff() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // Holding enrolment keeps the enrolment unapproved, so no session can be opened.
        StandIns.get("https://tvsearch.example/_session/hold?on=1");
        try {
            signedTmdbCall(ctx);
            fail("signed without an approved enrolment");
        } catch (IOException expected) {
            assertEquals("server authorization unavailable: tmdb", expected.getMessage());
        }
        assertEquals("enroll", new JSONObject(StandIns.control("last?route=" + SESSION_ROUTE)).getString("action"));
        // The back-off records a deadline on the elapsedRealtime clock that lies in the future.
        assertTrue(ServerSession.backoff.blockedUntil > SystemClock.elapsedRealtime());
        // Approved now, but within the back-off no new enrolment is tried.
        StandIns.get("https://tvsearch.example/_session/hold?on=0");
        try {
            signedTmdbCall(ctx);
            fail("enrolled again within the back-off");
        } catch (IOException expected) {
            // The last session action is still the first "enroll", so the second attempt sent
            // nothing to the session server while the back-off lasted.
            assertEquals("enroll", new JSONObject(StandIns.control("last?route=" + SESSION_ROUTE)).getString("action"));
        }
        // Moving Robolectric's clock forward by the recorded retry delay lets the next call enrol
        // again, and with the hold lifted it succeeds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ServerSession.backoff.retryDelayMs));
        assertEquals(200, signedTmdbCall(ctx)[0]);
    }

    @Test
    public void theWrappedKeyIsUsedWhenTheKeystoreCannotMakeOne() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // Makes the keystore refuse EC keys, forcing key material onto the wrapped backend.
        AndroidKeyStoreStandIn.refuseEcKeys = true;
        assertEquals(200, signedTmdbCall(ctx)[0]);
        assertEquals(2, TzDiagnosticsUtil.getKeyMaterial(ctx).backend);
        SharedPreferences keys = ctx.getSharedPreferences("auth_v2_key_material", Context.MODE_PRIVATE);
        // The refusal is remembered in the key-material preferences as "native_blocked".
        assertTrue(keys.getBoolean("native_blocked", false));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // No key was left under the keystore alias after the refusal.
        assertFalse(store.containsAlias("syvolix.auth.v2.p256"));
        // The next start loads the same identity from its envelope, by the stored backend marker.
        String keyId = TzDiagnosticsUtil.getKeyMaterial(ctx).keyId;
        // Dropping the cached key material makes getKeyMaterial reload from preferences, as on a
        // fresh start, and the same key id must come back.
        TzDiagnosticsUtil.keyMaterial = null;
        assertEquals(keyId, TzDiagnosticsUtil.getKeyMaterial(ctx).keyId);
        assertEquals(2, TzDiagnosticsUtil.getKeyMaterial(ctx).backend);
    }
}
