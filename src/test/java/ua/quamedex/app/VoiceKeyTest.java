/*
 * Checks that a key captured in the voice settings panel is stored in the "voice_key" preferences
 * and written to the secure settings through ADB commands sent to a local AdbDaemon. start() puts
 * that daemon's address in the same preferences before each test. captureAndSave() walks the
 * panel, presses the key, saves, and returns the status that ends the ADB step, so each test
 * compares it with a success or a failure text. The success test also checks that the captured key
 * then starts speech recognition. The failure test makes the daemon refuse and checks that the
 * error is reported only once.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import standin.AdbDaemon;

/** Voice settings capture the remote's voice key, which the internal ADB link writes to the secure settings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceKeyTest {
    MainActivity act;
    AdbDaemon adbd;
    /**
     * The activity's "voice_key" preferences: start() writes the daemon's address here, and the
     * tests read the captured codes back from it.
     */
    SharedPreferences voiceKey;

    @Before
    public void start() throws Exception {
        adbd = new AdbDaemon();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        voiceKey = act.getSharedPreferences("voice_key", Context.MODE_PRIVATE);
        voiceKey.edit().putString("adb_address", adbd.address()).apply();
    }

    @After
    public void stop() throws Exception {
        // start() makes a new daemon for every test, so each one is closed here.
        adbd.close();
    }

    static KeyEvent key(int keyCode, int scanCode) {
        // Down time and event time are both now; repeat count, meta state and device id are 0, and
        // the scan code is the one later stored under scan_codes.
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, scanCode);
    }

    /** Drawer → Voice settings → capture, the key press, Save; then waits for the ADB outcome. */
    String captureAndSave(int keyCode, int scanCode) throws Exception {
        AlertDialog panel = Steps.drawer(act, "drawer_voice");
        Steps.button(panel.getWindow().getDecorView(), MainActivity.tr(act, "voice_key_capture")).performClick();
        // The press prompt shows that capture mode is on before the key arrives.
        assertEquals(MainActivity.tr(act, "voice_key_press"), MainActivity.getStatusText(act).getText().toString());
        assertTrue(act.dispatchKeyEvent(key(keyCode, scanCode)));
        Steps.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return Steps.awaitStatus(act, MainActivity.tr(act, "internal_adb_running"));
    }

    @Test
    public void capturedKeyIsStoredWrittenThroughAdbAndStartsVoice() throws Exception {
        // KEYCODE_VOICE_ASSIST is 231, so key_codes holds "231", and the scan code 582 is kept as
        // given.
        assertEquals(MainActivity.tr(act, "internal_adb_done"), captureAndSave(KeyEvent.KEYCODE_VOICE_ASSIST, 582));
        assertEquals("231", voiceKey.getString("key_codes", ""));
        assertEquals("582", voiceKey.getString("scan_codes", ""));
        assertEquals(231, voiceKey.getInt("last_key_code", -1));
        assertTrue(voiceKey.getBoolean("separate_binder_enabled", false));
        assertEquals("231", adbd.secure.get("ua_tv_search_voice_keycodes"));
        assertEquals("582", adbd.secure.get("ua_tv_search_voice_scancodes"));
        List<String> sent = adbd.commands;
        // Only the first command is checked: the key-code setting is written before anything else.
        assertEquals("shell:settings put secure ua_tv_search_voice_keycodes 231", sent.get(0));

        // The captured key now starts voice input.
        ShadowSpeechRecognizer.reset();
        assertTrue(act.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOICE_ASSIST, 582)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void refusingAdbDaemonShowsTheFailureOnce() throws Exception {
        adbd.refuse = true;
        String expected = MainActivity.internalAdbFailureText(act, "Connection failed");
        assertEquals(expected, captureAndSave(KeyEvent.KEYCODE_SEARCH, 0));
        // KEYCODE_SEARCH is 84: the key is stored even though the ADB write failed.
        assertEquals("84", voiceKey.getString("key_codes", ""));
        // The time-out that was pending reports nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(expected, MainActivity.getStatusText(act).getText().toString());
        // One toast in total, the one for the refused connection.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
