/*
 * Drives the main screen's voice and AI buttons and feeds the app's recognition listener through
 * Robolectric's ShadowSpeechRecognizer triggers. press() clicks a button and returns the
 * recognizer that click created, and words() builds the bundle that onResults and onPartialResults
 * receive. A final result fills queryInput and starts a search, or, from the AI button, an
 * assistant prompt. Errors walk a chain: the last partial text on no-match, one retry in the other
 * recognizer mode, a microphone permission request that leads to the app's settings, and a
 * no-speech counter that switches voice_mode to the system voice window. The voice mode and that
 * counter live in the "ui" preferences.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.StandIns;

/** The voice button, Robolectric's recognizer as the device's, and the listener's error chain. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    MainActivity act;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Results come as a string list under RESULTS_RECOGNITION, best guess first; WeatherTest
     * reuses this for a spoken city.
     */
    static Bundle words(String... words) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return bundle;
    }

    /** Presses a main-screen button and returns the recognizer it started. */
    ShadowSpeechRecognizer press(String button) {
        Steps.button(act.getWindow().getDecorView(), MainActivity.tr(act, button)).performClick();
        Steps.idle();
        // The latest recognizer is read after Steps.idle(), so it is the one this click started.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    String status() { return Steps.status(act); }

    @Test
    public void spokenTitleFillsTheBoxRunsTheSearchAndIsCounted() throws Exception {
        Steps.freshServer();
        ShadowSpeechRecognizer recognizer = press("voice");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals(MainActivity.tr(act, "speak_now"), status());
        // There are two hypotheses; only the first, "Дюна", goes into the box.
        recognizer.triggerOnResults(words("Дюна", "Дюна 2"));
        assertEquals("Дюна", act.queryInput.getText().toString());
        assertEquals("Дюна", status()); // runSearchQuery shows the query while it searches
        String usage = "https://brightwave.example/tzsearch/usage.php";
        // Usage events arrive asynchronously, so the test polls until voice_success is logged,
        // then checks that the event names the recognizer as its source.
        Steps.waitUntil(() -> StandIns.get(usage).contains("voice_success"));
        String events = StandIns.get(usage);
        assertTrue(events, events.contains("\"source\":\"recognizer\""));
    }

    @Test
    public void aiButtonWithAnEmptyBoxListensForTheAssistant() {
        ShadowSpeechRecognizer recognizer = press("ai");
        // The flag is set while the recognizer listens for an assistant prompt and is cleared when
        // its result arrives.
        assertTrue(act.aiPromptListening);
        recognizer.triggerOnResults(words("що подивитися ввечері"));
        assertFalse(act.aiPromptListening);
        assertEquals(MainActivity.tr(act, "ai_thinking"), status()); // sendAiPrompt has the assistant asked
    }

    @Test
    public void noMatchAfterAPartialTranscriptSearchesThePartialText() {
        ShadowSpeechRecognizer recognizer = press("voice");
        recognizer.triggerOnPartialResults(words("Інтерстел"));
        // A no-match after a partial result makes the last partial text count as the final one, so
        // it is filled in and searched.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Інтерстел", act.queryInput.getText().toString());
        assertEquals("Інтерстел", status());
    }

    @Test
    public void recognizerErrorRetriesOnceWithTheOtherRecognizer() {
        press("voice");
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("google", act.voiceSession.mode);
        // One network error destroys the first recognizer and starts a second one in the other
        // mode.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Steps.idle();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals("katniss", act.voiceSession.mode);
        // A late callback of the first recognizer is ignored.
        shadowOf(first).triggerOnResults(words("stale"));
        assertEquals("", act.queryInput.getText().toString());

        shadowOf(second).triggerOnRmsChanged(4f);
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Steps.idle();
        // The second network error is not retried: no new recognizer is made, and the error text
        // is shown.
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(MainActivity.tr(act, "voice_error"), status());
    }

    @Test
    public void missingMicrophoneGrantLeadsToTheMicrophoneSettings() {
        // Missing permission makes the app ask for RECORD_AUDIO under REQUEST_RECORD_AUDIO; a
        // denial then opens this package's app details settings, and the status says so.
        press("voice").triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_RECORD_AUDIO, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + act.getPackageName(), settings.getDataString());
        assertEquals(MainActivity.tr(act, "voice_mic_settings"), status());
    }

    @Test
    public void repeatedNoSpeechSwitchesTheProfileToTheSystemVoiceWindow() {
        android.content.SharedPreferences ui = act.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // Each speech time-out bumps this counter: after presses one and two it reads 1 and 2 with
        // the no-audio text, and the third press switches voice_mode to "intent" and resets the
        // counter.
        String counter = "voice_no_speech_count_generic";
        for (int i = 1; i <= 2; i++) {
            press("voice").triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            assertEquals(MainActivity.tr(act, "voice_no_audio_detected"), status());
            assertEquals(i, ui.getInt(counter, 0));
        }
        press("voice").triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals(MainActivity.tr(act, "voice_no_speech_switched"), status());
        assertEquals("intent", ui.getString("voice_mode", ""));
        // Read with -1 as the default, so the counter is stored as 0 rather than removed.
        assertEquals(0, ui.getInt(counter, -1));

        // Now the voice button opens the system voice window, whose answer is searched.
        press("voice");
        // In "intent" mode the press starts the system recognizer activity for a result;
        // receiveResult feeds its EXTRA_RESULTS list back, and the first entry fills the box.
        ShadowActivity.IntentForResult window = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, window.intent.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Шерлок")));
        shadowOf(act).receiveResult(window.intent, Activity.RESULT_OK, answer);
        assertEquals("Шерлок", act.queryInput.getText().toString());
    }

    @Test
    public void modeSwitchDialogAndVoiceSettingsChangeTheStoredMode() {
        android.content.SharedPreferences ui = act.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // In "auto" mode, the network error and the failed retry end in a dialog whose positive
        // button offers the intent mode; clicking it stores that mode.
        ui.edit().putString("voice_mode", "auto").apply();
        press("voice").triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Steps.idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MainActivity.tr(act, "voice_mode_intent"), suggestion.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertEquals("intent", ui.getString("voice_mode", ""));

        // Drawer → Voice settings → Voice mode: the chooser stores the picked mode.
        AlertDialog panel = Steps.drawer(act, "drawer_voice");
        // The drawer's mode button is labelled "title: mode", so finding it by this text also
        // shows that the stored mode is intent.
        String modeButton = MainActivity.tr(act, "voice_mode_title") + ": " + MainActivity.tr(act, "voice_mode_intent");
        Steps.button(panel.getWindow().getDecorView(), modeButton).performClick();
        Steps.idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists VOICE_MODES in array order, so the item's index is that mode's
        // position there; picking it stores the mode and closes the chooser.
        shadowOf(chooser).clickOnItem(Arrays.asList(MainActivity.VOICE_MODES).indexOf("katniss"));
        Steps.idle();
        assertEquals("katniss", ui.getString("voice_mode", ""));
        assertFalse(chooser.isShowing());
    }
}
