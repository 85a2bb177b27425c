/*
 * Drives MainActivity's Settings panel under Robolectric the way a user does, through the menu
 * drawer, and checks what each setting changes in the app's state. The setting helper opens the
 * panel with Steps.drawer, clicks the button whose text is the translated key, idles the main
 * looper and returns the newest dialog, which the tests then act on. Tests that inspect network
 * traffic first call Steps.freshServer, so the StandIns server's recorded requests and the auth
 * caches start empty. They then read back what the app sent through StandIns.control queries.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import ua.quamedex.app.internal.AppAccess;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Menu, Settings, then the panel's button {@code key}; returns the dialog on top afterwards. */
    static AlertDialog setting(MainActivity act, String key) {
        // The panel is itself an AlertDialog. Its decor view is searched for the setting's button,
        // whose text comes from tr in the current app language.
        AlertDialog panel = Steps.drawer(act, "drawer_settings");
        Steps.button(panel.getWindow().getDecorView(), MainActivity.tr(act, key)).performClick();
        // Runs the click's posted work, so the dialog the setting opens exists before
        // getLatestDialog is read.
        Steps.idle();
        // For settings that open no new dialog, such as the toggle and clear caches, callers
        // ignore the value.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aLanguageChangeChangesTheTexts() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Text typed before the language change must survive it, as the last assertion checks.
        act.queryInput.setText("Дюна");
        // Item 0 of the language list selects the language that requestLanguage then reports as
        // "uk".
        shadowOf(setting(act, "settings_language")).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("uk", MainActivity.requestLanguage(act));
        assertEquals("Шукати", MainActivity.tr(act, "search"));
        // The main screen's search button now shows the Ukrainian text, so the visible labels
        // follow the new language and not just tr.
        assertNotNull(Steps.button(act.getWindow().getDecorView(), "Шукати"));
        assertEquals(MainActivity.tr(act, "status_ready"), Steps.status(act));
        assertEquals("Дюна", act.queryInput.getText().toString());
    }

    @Test
    public void theOwnTmdbKeyGoesToTheRequestsOnlyWhileSwitchedOn() throws Exception {
        Steps.freshServer();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog edit = setting(act, "settings_tmdb_key");
        ((EditText) shadowOf(edit).getView()).setText(" 0123abcd ");
        Steps.click(edit, DialogInterface.BUTTON_POSITIVE);
        // Saving a key does not switch it on, so the proxied TMDB URL still has an empty api_key.
        assertTrue(proxiedUrl(act, "Dune").contains("api_key=&"));
        // Each click flips the toggle, and the status line reports the new state as the label, a
        // colon and "on".
        setting(act, "settings_tmdb_toggle");
        assertEquals(MainActivity.tr(act, "settings_tmdb_toggle") + ": " + MainActivity.tr(act, "on"), Steps.status(act));
        assertTrue(proxiedUrl(act, "Dune").contains("api_key=0123abcd&"));
        // The second click switches it off again; the key stays saved but is no longer sent.
        setting(act, "settings_tmdb_toggle");
        assertTrue(proxiedUrl(act, "Dune").contains("api_key=&"));
    }

    /** The TMDB URL a title search hands the proxy. */
    static String proxiedUrl(MainActivity act, String query) throws Exception {
        // Starts the search, then waits while the status line still shows the query.
        MainActivity.runSearchQuery(act, query);
        Steps.awaitStatus(act, query);
        // The StandIns server returns the last request on the proxy route as JSON, and its url
        // field is the TMDB URL the app built.
        return new JSONObject(StandIns.control("last?route=media-proxy.example/tzsearch/tmdb-proxy.php")).getString("url");
    }

    @Test
    public void clearCachesAndResetEmptyWhatTheyName() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Puts one item in each store the two actions touch: an update APK in the cache, a log in
        // files, the key in "ui" prefs, "tz_weather" prefs and a database.
        File update = new File(act.getCacheDir(), "updates/sampleco-tv-search-update.apk");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), new byte[]{1});
        File log = new File(act.getFilesDir(), "technzon-diagnostic.log");
        Files.write(log.toPath(), new byte[]{1});
        SharedPreferences ui = act.getSharedPreferences("ui", Context.MODE_PRIVATE);
        ui.edit().putString("tmdb_api_key", "0123abcd").commit();
        act.getSharedPreferences("tz_weather", Context.MODE_PRIVATE).edit().putString("last_city", "Kyiv").commit();
        act.openOrCreateDatabase("media.db", Context.MODE_PRIVATE, null).close();

        // Clearing caches empties getCacheDir completely but leaves files and preferences alone.
        setting(act, "settings_clear_caches");
        assertEquals(0, act.getCacheDir().list().length);
        assertTrue(log.exists());
        assertEquals("0123abcd", ui.getString("tmdb_api_key", ""));

        // Reset asks for confirmation first. Its positive button empties both preference files,
        // getFilesDir and the database list.
        Steps.click(setting(act, "settings_reset"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ui.getAll().isEmpty());
        assertTrue(act.getSharedPreferences("tz_weather", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, act.getFilesDir().list().length);
        assertEquals(0, act.databaseList().length);
    }

    @Test
    public void aProCodeIsRefusedByTheLicenceServerAndTheWidgetStaysLocked() throws Exception {
        Steps.freshServer();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = setting(act, "settings_pro_code");
        ((EditText) shadowOf(dialog).getView()).setText("PRO-2024-TV");
        // Confirming sends the code to the licence route, and the status line shows the checking
        // text until the reply arrives.
        Steps.click(dialog, DialogInterface.BUTTON_POSITIVE);
        String status = Steps.awaitStatus(act, MainActivity.tr(act, "pro_code_checking"));
        // The server's refusal reason follows the translated prefix after a colon.
        assertEquals(MainActivity.tr(act, "pro_code_refused") + ": code not accepted", status);
        assertTrue(StandIns.control("last?route=sampleco.example/tzsearch/license.php").contains("PRO-2024-TV"));
        // A refused code writes nothing to feature_gate, so AppAccess still denies the widget and
        // the widget's search view gets no click listener.
        assertTrue(act.getSharedPreferences("feature_gate", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(AppAccess.canShowWidget(act));
        assertFalse(WidgetTest.widget(act).findViewById(R.id.widget_search).hasOnClickListeners());
    }

    @Test
    public void thePartnerQrShowsAndHides() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = setting(act, "settings_partner_qr").getWindow().getDecorView();
        // Opening the setting shows the view tagged partner_qr at once.
        assertTrue(panel.findViewWithTag("partner_qr").isShown());
        // The same button acts as a toggle. The second click removes the QR view from the panel,
        // so the tag lookup finds nothing.
        Steps.button(panel, MainActivity.tr(act, "settings_partner_qr")).performClick();
        assertNull(panel.findViewWithTag("partner_qr"));
    }
}
