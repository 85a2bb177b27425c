/*
 * Covers search history end to end: saving a search with its app hits, rerunning it from the
 * History panel, and the Recents switch that clears history and stops recording. A scheduled job
 * publishes one preview program per recent search to a home-screen channel. Each program's poster
 * is served by HistoryArtworkProvider from stored artwork, or a fallback image when none was
 * saved. Tests run real searches against a reset server with a searchable app installed, then read
 * the TV provider and the artwork provider back through the ContentResolver.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.SearchableAppStandIn;
import standin.StandIns;
import ua.quamedex.app.internal.HistoryArtworkStore;

/** History: searches kept with their apps' hits, the History panel, Recents, the home-screen channel and its posters. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Authority of the artwork provider; poster URIs are this authority followed by a history
     * entry id or "fallback.png".
     */
    static final String AUTHORITY = "ua.quamedex.app.history-artwork";

    MainActivity act;

    @Before
    public void freshApp() {
        Steps.freshServer();
        // Installed before the activity is built, so app search has hits to record with each
        // search.
        SearchableAppStandIn.install(RuntimeEnvironment.getApplication());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aSearchLandsInHistoryAndRunsAgainFromThereUnlessRecentsAreOff() throws Exception {
        search("Шрек");
        AlertDialog panel = Steps.drawer(act, "drawer_history");
        // Emptying the box shows that clicking the history entry is what puts the query back.
        act.queryInput.setText("");
        // The entry button is labelled with the query followed by the summary of its app hit, as
        // the panel lists it.
        Steps.button(panel.getWindow().getDecorView(), "Шрек · Шрек in Cinema Club (2 found)").performClick();
        assertFalse(panel.isShowing());
        assertEquals("Шрек", act.queryInput.getText().toString());
        // A visible progress view shows that the search was started again, not just refilled.
        assertEquals(View.VISIBLE, act.progressView.getVisibility());
        // Waits for the rerun to finish with both app hits before Recents are switched off.
        Steps.waitUntil(() -> AppSearchTest.apps(act) == 2);
        // Recents off: History forgets its searches and keeps no new one.
        shadowOf(SettingsTest.setting(act, "settings_recents")).clickOnItem(0);
        assertEquals("Recent searches: off", act.statusView.getText().toString());
        // Turning recents off also empties the stored history.
        assertEquals(0, MainActivity.loadHistory(act).length());
        search("Дюна");
        assertEquals(0, MainActivity.loadHistory(act).length());
    }

    @Test
    public void theJobPublishesOneProgramPerRecentSearchWithItsPosterOrTheFallback() throws Exception {
        search("Дюна");
        JSONArray history = MainActivity.loadHistory(act);
        String duneId = history.getJSONObject(0).getString("id");
        // Dune's poster must be stored before image downloads are failed, so only Dune has artwork
        // of its own.
        Steps.waitUntil(() -> HistoryArtworkStore.hasArtwork(act, duneId));
        // From here every poster download returns 404, so the next search is saved without artwork
        // and gets the fallback.
        StandIns.control("fail?route=image.tmdb.org/t/p/*&status=404");
        search("Шрек");
        assertEquals(2, MainActivity.loadHistory(act).length());
        // The search schedules the history job; the test waits until it is pending before starting
        // it by hand.
        Steps.waitUntil(() -> shadowOf(act.getSystemService(JobScheduler.class)).getPendingJob(MainActivity.HISTORY_JOB_ID) != null);
        // Run twice; the single channel and two programs checked below show that a second run adds
        // no duplicates.
        runJob();
        runJob();
        ContentResolver resolver = act.getContentResolver();
        try (Cursor channels = resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, channels.getCount());
            channels.moveToFirst();
            assertEquals(TvContract.Channels.TYPE_PREVIEW, channels.getString(channels.getColumnIndex(TvContract.Channels.COLUMN_TYPE)));
            assertEquals("History", channels.getString(channels.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)));
        }
        String[] titles = new String[2];
        Uri[] posters = new Uri[2];
        try (Cursor programs = resolver.query(PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, programs.getCount());
            for (int i = 0; programs.moveToNext(); i++) {
                titles[i] = programs.getString(programs.getColumnIndex(PreviewPrograms.COLUMN_TITLE));
                posters[i] = Uri.parse(programs.getString(programs.getColumnIndex(PreviewPrograms.COLUMN_POSTER_ART_URI)));
                Intent open = Intent.parseUri(programs.getString(programs.getColumnIndex(PreviewPrograms.COLUMN_INTENT_URI)), 0);
                assertEquals(titles[i], open.getStringExtra("query"));
            }
        }
        // Programs come newest first.
        assertArrayEquals(new String[] {"Шрек", "Дюна"}, titles);
        // Shrek had no poster download, so it points at the fallback image.
        assertEquals("content://" + AUTHORITY + "/fallback.png", posters[0].toString());
        assertEquals("content://" + AUTHORITY + "/" + duneId, posters[1].toString());
        assertEquals("image/jpeg", resolver.getType(posters[1]));
        // Bytes read through the provider must equal the stored artwork for that entry.
        assertArrayEquals(HistoryArtworkStore.loadArtwork(act, duneId), read(posters[1], HistoryArtworkStore.loadArtwork(act, duneId).length));
        assertEquals("image/png", resolver.getType(posters[0]));
        // Only the first four of the 310 bytes read are checked, against the PNG signature.
        byte[] png = read(posters[0], 310);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void theArtworkProviderRefusesForeignAndMalformedUris() throws Exception {
        // Built directly so getType and openFile are called without going through a resolver.
        HistoryArtworkProvider provider = Robolectric.buildContentProvider(HistoryArtworkProvider.class).create(AUTHORITY).get();
        // Artwork saved under id "1f" exists, so the refusals below come from the shape of each
        // URI, not from missing data.
        HistoryArtworkStore.saveArtwork(act, "1f", new byte[] {1, 2, 3});
        assertEquals("image/jpeg", provider.getType(Uri.parse("content://" + AUTHORITY + "/1f")));
        // Each URI differs from the valid one in one way: another authority, a file scheme, a
        // query, a fragment, an extra path segment, an unknown id, an encoded path out of the
        // store, or an empty id; each must give a null type and FileNotFoundException.
        for (String uri : new String[] {"content://other.app.history-artwork/1f", "file://" + AUTHORITY + "/1f",
                "content://" + AUTHORITY + "/1f?size=large", "content://" + AUTHORITY + "/1f#x", "content://" + AUTHORITY + "/a/1f",
                "content://" + AUTHORITY + "/2e", "content://" + AUTHORITY + "/..%2F..%2Fshared_prefs%2Fhistory.xml", "content://" + AUTHORITY + "/"}) {
            assertNull(uri, provider.getType(Uri.parse(uri)));
            try {
                provider.openFile(Uri.parse(uri), "r");
                fail(uri);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            // Even an existing entry cannot be opened in write mode.
            provider.openFile(Uri.parse("content://" + AUTHORITY + "/1f"), "w");
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
        }
    }

    /** Runs a search and waits for the title cards and the apps' hits (the history keeps them). */
    void search(String query) throws InterruptedException {
        MainActivity.runSearchQuery(act, query);
        // Done only when the progress view is gone and at least one app hit is shown, since
        // history is saved with those hits.
        Steps.waitUntil(() -> act.progressView.getVisibility() == View.GONE && AppSearchTest.apps(act) > 0);
    }

    /** The job as JobScheduler starts it; waits until it is finished. */
    void runJob() throws Exception {
        HistoryChannelJobService service = Robolectric.buildService(HistoryChannelJobService.class).create().get();
        // The parameters carry only the job id; onStartJob returning true means work continues off
        // this thread, so the wait below polls the shadow until jobFinished is reported.
        assertTrue(service.onStartJob(new JobParameters(null, null, MainActivity.HISTORY_JOB_ID, null, null, null, 0, false, false, false, null, null, null)));
        Steps.waitUntil(() -> shadowOf(service).getIsJobFinished());
    }

    /** The provider writes into a pipe from its own thread: reads until the expected length has come. */
    byte[] read(Uri uri, int length) throws Exception {
        byte[] out = new byte[length];
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            int done = 0;
            // A read that returns 0 or -1 sleeps 20 ms and polls again until length bytes arrive
            // or 5 seconds pass; the assertion then fails on a short read.
            for (long end = System.currentTimeMillis() + 5000; done < length && System.currentTimeMillis() < end; ) {
                int n = in.read(out, done, length - done);
                if (n > 0) done += n; else Thread.sleep(20);
            }
            assertEquals(length, done);
        }
        return out;
    }
}
