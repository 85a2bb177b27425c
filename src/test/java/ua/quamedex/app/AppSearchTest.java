package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.SearchableAppStandIn;

/** Search in the installed apps: the Cinema Club stand-in's suggestions beside the TMDB cards, the app chooser, the time-out dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchTest {
    MainActivity act;

    @Before
    public void freshApp() {
        Steps.freshServer();
        SearchableAppStandIn.install(RuntimeEnvironment.getApplication());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aSearchListsTheAppsHitsAboveTheTitleCardsAndAHitOpensItInTheApp() throws Exception {
        act.queryInput.setText("Дюна 2021");
        Steps.button(act.queryInput.getRootView(), MainActivity.tr(act, "search")).performClick();
        // App hits and title cards can arrive separately, so the wait needs both the progress view
        // gone and the two app rows present.
        Steps.waitUntil(() -> act.progressView.getVisibility() == View.GONE && apps(act) == 2);
        String texts = Steps.texts(act.results);
        // App rows come first, each written as title · year · kind · app name, followed by the
        // TMDB cards.
        assertTrue(texts, texts.startsWith("Дюна · 2021 · Film · Cinema Club\nДюна: Частина друга · 2024 · Film · Cinema Club\n"));
        assertTrue(texts, texts.contains("\nDune\n2021 · Film"));
        // The app was asked for the query as typed, then for its title words.
        assertEquals(List.of("Дюна 2021", "дюна"), SearchableAppStandIn.asked);
        act.results.getChildAt(0).performClick();
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(SearchableAppStandIn.SEARCH_ACTIVITY, opened.getComponent());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("cinemaclub://title/438631", opened.getDataString());
        assertEquals("movie", opened.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        // A hit opens straight in the app, so no chooser dialog is ever raised.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void whenNoAppHasTheTitleTheChooserOpensTheChosenAppWithTheQuery() throws Exception {
        MainActivity.runSearchQuery(act, "Matrix Resurrections");
        Steps.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, apps(act));
        // Asked once for the variants, once more as typed; the chooser names what the app has.
        assertEquals(List.of("Matrix Resurrections", "Matrix Resurrections"), SearchableAppStandIn.asked);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Search “Matrix Resurrections” in an app", shadowOf(chooser).getTitle().toString());
        Steps.button(chooser.getWindow().getDecorView(), "Cinema Club · The Matrix").performClick();
        // Idles the main looper so the work posted by the click runs before the dialog and intent
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isShowing());
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, opened.getAction());
        assertEquals(SearchableAppStandIn.SEARCH_ACTIVITY, opened.getComponent());
        assertEquals("Matrix Resurrections", opened.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void anAppThatDoesNotAnswerInTimeRaisesTheDialogAndCanBeLeftOut() throws Exception {
        // The answer is delayed long enough that the activity stops waiting for it and raises the
        // dialog.
        SearchableAppStandIn.delayMillis = 8000;
        MainActivity.runSearchQuery(act, "Дюна");
        Steps.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cinema Club did not answer", shadowOf(dialog).getTitle().toString());
        // The positive button leaves the app out of later searches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cinema Club is left out of searches", act.statusView.getText().toString());
        SearchableAppStandIn.asked.clear();
        // delayMillis is static, so it is set back to 0; if the app were asked again now, it would
        // answer at once.
        SearchableAppStandIn.delayMillis = 0;
        MainActivity.runSearchQuery(act, "Дюна");
        Steps.waitUntil(() -> act.progressView.getVisibility() == View.GONE);
        // The sleep and idle give any late app query time to arrive, so an empty asked list shows
        // the app was skipped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), SearchableAppStandIn.asked);
        assertEquals(0, apps(act));
    }

    static int apps(MainActivity act) {
        int count = 0;
        // Only app hit rows carry the "apps" tag.
        for (int i = 0; i < act.results.getChildCount(); i++) if ("apps".equals(act.results.getChildAt(i).getTag())) count++;
        return count;
    }
}
