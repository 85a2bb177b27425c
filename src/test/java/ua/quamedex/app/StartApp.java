package ua.quamedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start (README): Robolectric stands in for the device and builds MainActivity, as the
 * launcher would; an optional -Dquery=... goes in as the widget's WIDGET_SUBMIT intent
 * (-Dai=true for the assistant); -Dvoice=... is said to the voice button (Robolectric's recognizer
 * hears it); -Dvoicekey=<key code> is captured as the remote's voice key in Voice settings and saved
 * through the adb daemon stand-in; -Dhistory=true then publishes the home-screen channel and opens
 * History; -Dannouncements=true has the vendor publish its announcements, shown at start-up. The
 * Cinema Club stand-in app is installed, so the search also asks it. Prints the visible texts and
 * saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        standin.StandIns.ensureServer();
        if (Boolean.getBoolean("announcements")) standin.StandIns.get("https://sampleco.example/_announcements/publish?on=1");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String query = System.getProperty("query", "");
        if (!query.isEmpty()) {
            intent = new Intent(MainActivity.ACTION_WIDGET_SUBMIT).putExtra("query", query)
                    .putExtra(MainActivity.EXTRA_WIDGET_AI, Boolean.getBoolean("ai"));
        }
        standin.AdbDaemon adbd = new standin.AdbDaemon();
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_key", Context.MODE_PRIVATE).edit().putString("adb_address", adbd.address()).apply();
        device.SearchableAppStandIn.install(RuntimeEnvironment.getApplication());
        MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String spoken = System.getProperty("voice", "");
        if (!spoken.isEmpty()) {
            Steps.button(act.getWindow().getDecorView(), MainActivity.tr(act, "voice")).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            recognizer.triggerOnReadyForSpeech(new Bundle());
            recognizer.triggerOnResults(VoiceTest.words(spoken));
        }
        String voiceKey = System.getProperty("voicekey", "");
        if (!voiceKey.isEmpty()) {
            MainActivity.openVoiceSettings(act, null);
            Steps.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MainActivity.tr(act, "voice_key_capture")).performClick();
            act.dispatchKeyEvent(VoiceKeyTest.key(Integer.parseInt(voiceKey), 0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets background work (network replies, posters) land on the main thread for a while.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (Boolean.getBoolean("history")) {
            // The home-screen channel, as JobScheduler runs the job; then the drawer's History.
            HistoryChannelJobService service = Robolectric.buildService(HistoryChannelJobService.class).create().get();
            service.onStartJob(null);
            for (int i = 0; i < 50 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
            try (Cursor programs = act.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
                while (programs.moveToNext()) {
                    System.out.println("home-screen channel: " + programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE))
                            + " · " + programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI)));
                }
            }
            MainActivity.showHistory(act, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = act.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) window = dialog.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(window, texts);
        System.out.println("---- visible texts ----\n" + texts + "-----------------------");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + SystemClock.uptimeMillis() + " ms app time)");
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
