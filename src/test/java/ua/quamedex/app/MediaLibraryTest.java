/*
 * Tests the local media library across Samba shares, a DLNA server and device storage, as indexed
 * by MediaLibraryScanner. Indexing is started from settings dialogs, runs in the background and
 * reports on the status line, so indexOutcome waits there for a count or a failure. Results are
 * then checked on the library screen, in the saved sources and items, in search cards and in the
 * play intents. Played files are served through a content provider that refuses paths inside the
 * app's data. Samba.ensureSmbd and Dlna.ensureDlna make sure servers are running to browse
 * against, and the last test checks filename parsing on its own.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Dlna;
import standin.Samba;
import ua.quamedex.app.search2.ActivityHolder;
import ua.quamedex.app.search2.LocalMediaItem;
import ua.quamedex.app.search2.MediaLibraryScanner;
import ua.quamedex.app.search2.MovieSuggestion;
import ua.quamedex.app.search2.SourceConfig;
import ua.quamedex.app.search2.TzDiagnosticsUtil;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    /**
     * Fills the library_indexed format with a count, giving the exact success text for that count.
     */
    static String indexed(MainActivity act, int count) {
        return String.format(MainActivity.tr(act, "library_indexed"), count);
    }

    /** Waits for the indexing's outcome in the status line: the count, or the failure. */
    static String indexOutcome(MainActivity act) throws InterruptedException {
        // Formatting with 0 and then deleting every "0" leaves the success text without its count,
        // so startsWith accepts a success message for any count when the count comes last.
        String failed = MainActivity.tr(act, "library_index_failed"), done = indexed(act, 0).replace("0", "");
        Steps.waitUntil(() -> Steps.status(act).startsWith(failed) || Steps.status(act).startsWith(done));
        return Steps.status(act);
    }

    /** The Samba dialog's four fields: address, user, password, domain. */
    static List<EditText> sambaFields(AlertDialog dialog) {
        // The dialog's view is a LinearLayout; its EditText children are taken in layout order,
        // which gives the field indexes used by sambaDialog.
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) fields.add((EditText) layout.getChildAt(i));
        }
        return fields;
    }

    /**
     * Fills only address, user and password; the domain field is left as it is.
     */
    static AlertDialog sambaDialog(MainActivity act, String address, String user, String password) {
        AlertDialog dialog = SettingsTest.setting(act, "settings_samba");
        List<EditText> fields = sambaFields(dialog);
        fields.get(0).setText(address);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        return dialog;
    }

    /** The library screen's texts, one per line. */
    static String libraryScreen(MainActivity act) {
        AlertDialog library = Steps.drawer(act, "drawer_library");
        String texts = Steps.texts(((ScrollView) shadowOf(library).getView()).getChildAt(0));
        // Dismissed so the next drawer call opens a new library dialog.
        library.dismiss();
        return texts;
    }

    static String counts(MainActivity act, int samba, int dlna, int storage) {
        return String.format(MainActivity.tr(act, "library_counts"), samba, dlna, storage);
    }

    @Test
    public void sambaDialogBrowsesTheServerAndIndexesTheGuestShare() throws Exception {
        Samba.ensureSmbd();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = sambaDialog(act, "smb://127.0.0.1/", "", "");
        Steps.button(shadowOf(dialog).getView(), MainActivity.tr(act, "samba_browse")).performClick();
        // Browse opens a new dialog listing the shares, so the wait ends once the latest dialog is
        // a different one.
        Steps.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog shares = ShadowAlertDialog.getLatestAlertDialog();
        List<String> listed = new ArrayList<>();
        for (CharSequence item : shadowOf(shares).getItems()) listed.add(item.toString());
        assertTrue(listed.toString(), listed.contains("smb://127.0.0.1/films/"));
        // Picking a share writes its address into the first field of the Samba dialog.
        shadowOf(shares).clickOnItem(listed.indexOf("smb://127.0.0.1/films/"));
        Steps.idle();
        assertEquals("smb://127.0.0.1/films/", sambaFields(dialog).get(0).getText().toString());

        // The positive button saves the source and starts indexing it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        // Seven videos in the share and its folders; readme.txt is no video.
        assertEquals(indexed(act, 7), indexOutcome(act));
        String screen = libraryScreen(act);
        assertTrue(screen, screen.contains(counts(act, 7, 0, 0)));
        // Each library line reads title, source address and year, separated by middle dots.
        assertTrue(screen, screen.contains("Back to the Future · smb://127.0.0.1/films/ · 1985"));
    }

    @Test
    public void sambaRefusesAWrongPasswordAndIndexesWithTheRightOne() throws Exception {
        Samba.ensureSmbd();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = sambaDialog(act, "smb://127.0.0.1/family", Samba.USER, "wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        String refused = indexOutcome(act);
        assertTrue(refused, refused.startsWith(MainActivity.tr(act, "library_index_failed") + ": Logon failure"));
        // A failed logon leaves no saved source.
        assertEquals(0, new MediaLibraryScanner(act).loadSources().size());

        dialog = sambaDialog(act, "smb://127.0.0.1/family", Samba.USER, Samba.PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertEquals(indexed(act, 2), indexOutcome(act));
        SourceConfig saved = (SourceConfig) new MediaLibraryScanner(act).loadSources().get(0);
        // The saved source keeps the user name and the count from its last scan.
        assertEquals(Samba.USER, saved.username);
        assertEquals(2, saved.lastCount);
    }

    @Test
    public void dlnaServerIsBrowsedThroughTwoLevelsOfContainersAndCanBeDisconnected() throws Exception {
        Dlna.ensureDlna();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // What scanNetwork does with each SSDP answer: the description at its LOCATION, then the server's videos.
        SourceConfig server = MediaLibraryScanner.fetchDlnaSource(Dlna.location());
        assertEquals(Dlna.FRIENDLY_NAME, server.name);
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        // Root "0", then films and family, then films/Classics and films/Українське; not films/Classics/Silent.
        assertEquals(8, scanner.scanSource(server));
        List<String> titles = new ArrayList<>();
        // loadItems is cast to a list of LocalMediaItem; entries are compared by title and
        // details.
        for (LocalMediaItem item : (List<LocalMediaItem>) scanner.loadItems()) titles.add(item.title + " · " + item.details);
        assertTrue(titles.toString(), titles.contains("Casablanca · " + Dlna.FRIENDLY_NAME + " · 1942"));
        assertTrue(titles.toString(), titles.contains("Back to the Future · " + Dlna.FRIENDLY_NAME + " · 1985"));
        // Checked against the whole list text, so Metropolis must appear in no title and no
        // details.
        assertFalse(titles.toString(), titles.toString().contains("Metropolis"));
        assertTrue(libraryScreen(act).contains(counts(act, 0, 8, 0)));

        // The scan from settings indexes 8 again, so the DLNA source scanned above was kept.
        SettingsTest.setting(act, "settings_scan");
        assertEquals(indexed(act, 8), indexOutcome(act));
        // Disconnecting removes the DLNA source, and the library's DLNA count drops back to 0.
        SettingsTest.setting(act, "settings_disconnect_dlna");
        assertEquals(MainActivity.tr(act, "dlna_disconnected"), MainActivity.getStatusText(act).getText().toString());
        assertTrue(libraryScreen(act).contains(counts(act, 0, 0, 0)));
    }

    @Test
    public void storageIsIndexedFromItsRootAndTheLibrarySearchPlaysThroughTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read permission is granted so storage indexing can list the videos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        File root = Environment.getExternalStorageDirectory();
        File matrix = new File(root, "Movies/The.Matrix.1999.1080p.mkv");
        Files.createDirectories(matrix.getParentFile().toPath());
        // Three bytes are written so the served file's size can be checked later.
        Files.write(matrix.toPath(), new byte[]{1, 2, 3});
        // An empty file still counts as a video, giving 2 with The Matrix.
        Files.createFile(new File(root, "Movies/Inception.2010.mp4").toPath());
        // The app's own folder below Android/ is no library folder.
        File own = new File(app.getExternalFilesDir(null), "Cached.Film.2001.mkv");
        Files.createDirectories(own.getParentFile().toPath());
        Files.createFile(own.toPath());

        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsTest.setting(act, "settings_storage");
        // A count of 2 shows that the file under the app's own external folder was skipped.
        assertEquals(indexed(act, 2), indexOutcome(act));
        assertTrue(libraryScreen(act).contains(counts(act, 0, 0, 2)));

        act.queryInput.setText("matrix");
        // The search button is found by its translated label.
        Steps.button(act.getWindow().getDecorView(), MainActivity.tr(act, "search")).performClick();
        // A storage card reads title, source label twice and year.
        Steps.waitUntil(() -> Steps.button(act.results, "The Matrix · Storage · Storage · 1999") != null);
        Steps.button(act.results, "The Matrix · Storage · Storage · 1999").performClick();
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The player receives a read grant, since the file is reached only through the content
        // URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = play.getData();
        // The file path travels as the "path" query parameter of a fixed provider URI.
        assertEquals("content://ua.quamedex.app.files/local-media", uri.buildUpon().clearQuery().build().toString());
        assertEquals(matrix.getAbsolutePath(), uri.getQueryParameter("path"));
        try (ParcelFileDescriptor served = app.getContentResolver().openFileDescriptor(uri, "r")) {
            // The served descriptor's size is 3, the bytes written to The Matrix file above.
            assertEquals(3, served.getStatSize());
        }
        // A path inside the app's data is refused.
        File secret = new File(app.getFilesDir(), "secret.mkv");
        Files.write(secret.toPath(), new byte[]{9});
        try {
            // The same URI with a path under the app's files directory must fail with
            // FileNotFoundException.
            app.getContentResolver().openFileDescriptor(uri.buildUpon().clearQuery().appendQueryParameter("path", secret.getAbsolutePath()).build(), "r");
            fail("served a file of the app's data");
        } catch (FileNotFoundException expected) {
        }

        // The random entry starts a play intent for one indexed file, and both indexed files sit
        // under Movies.
        SettingsTest.setting(act, "settings_random");
        Intent random = shadowOf(act).getNextStartedActivity();
        assertTrue(random.getData().getQueryParameter("path").startsWith(new File(root, "Movies").getAbsolutePath()));
    }

    @Test
    public void aSearchCardOfALibraryTitleShowsItAsAvailableLocallyAndPlaysIt() throws Exception {
        // Reset because the title is looked up on the movie database after indexing.
        Steps.freshServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        File matrix = new File(Environment.getExternalStorageDirectory(), "Movies/The.Matrix.1999.1080p.mkv");
        Files.createDirectories(matrix.getParentFile().toPath());
        Files.createFile(matrix.toPath());

        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsTest.setting(act, "settings_storage");
        assertEquals(indexed(act, 1), indexOutcome(act));
        // After indexing, the video is looked up on TMDB (NetworkTask 9, AuthKeyManager, NetworkTask 8).
        Steps.waitUntil(() -> !MainActivity.getLocalMediaMap(act).isEmpty());
        act.queryInput.setText("The Matrix");
        Steps.button(act.getWindow().getDecorView(), MainActivity.tr(act, "search")).performClick();
        Steps.waitUntil(() -> Steps.button(act.results, MainActivity.tr(act, "available_locally")) != null);
        // The card carries an "available locally" button once its title is in the local media map.
        Button local = Steps.button(act.results, MainActivity.tr(act, "available_locally"));
        // The mark sits on the TMDB card of the title.
        assertEquals("The Matrix", ((MovieSuggestion) ((View) local.getParent().getParent()).getTag()).title);
        local.performClick();
        // Clicking the mark plays the indexed file, by the same path parameter as a library
        // result.
        assertEquals(matrix.getAbsolutePath(), shadowOf(act).getNextStartedActivity().getData().getQueryParameter("path"));
    }

    @Test
    public void mediaNamesKeepTheirWholeTitle() {
        // The extension is dropped and dots become spaces.
        assertEquals("The Matrix", TzDiagnosticsUtil.parseMediaName("The.Matrix.mkv").title);
        ActivityHolder future = TzDiagnosticsUtil.parseMediaName("smb://nas/films/Back.to.the.Future.1985.mkv");
        assertEquals("Back to the Future", future.title);
        // A year in the name is split off from the title into its own field.
        assertEquals("1985", future.year);
        // A DLNA title has no extension: its last dotted part is part of the title.
        assertEquals("1985", TzDiagnosticsUtil.parseMediaName("Back.to.the.Future.1985").year);
        // The dot after "Mr" is dropped, leaving a space between the words.
        assertEquals("Mr Robot", TzDiagnosticsUtil.parseMediaName("Mr. Robot").title);
        // The release group after the year goes; a dash inside a title stays a word break.
        assertEquals("Inception", TzDiagnosticsUtil.cleanFileName("Inception.2010.1080p.BluRay.x264-SPARKS.mkv"));
        assertEquals("Spider Man", TzDiagnosticsUtil.cleanFileName("Spider-Man.mkv"));
        // A site name is still dropped.
        assertEquals("Dune", TzDiagnosticsUtil.cleanFileName("Dune.2021.[rutor.org].mkv"));
    }
}
