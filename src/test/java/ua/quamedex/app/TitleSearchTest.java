/*
 * Tests title search end to end under Robolectric against the StandIns server, which answers on
 * the TMDB proxy route and the watch-availability route. Each test starts from freshApp, with a
 * reset server and a new MainActivity. The search helper starts a query through
 * MainActivity.runSearchQuery, or relies on one a click already started, and polls until the
 * progress view is gone. Results, details and status are then read as view texts through
 * Steps.texts, and the requests the app sent are fetched back from the server by route. The last
 * test calls TmdbSearcher and ContentKind directly to check scoring and query classification.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.quamedex.app.Steps.texts;
import static ua.quamedex.app.Steps.waitUntil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import ua.quamedex.app.search2.ContentKind;
import ua.quamedex.app.search2.TmdbSearcher;

/** Title search, details with similar titles and where to watch, against the TMDB-proxy and watch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TitleSearchTest {
    /**
     * Route names as the StandIns server keys them: "last?route=" returns the last request on a
     * route and "fail?route=" makes it answer with an error status.
     */
    static final String PROXY_ROUTE = "media-proxy.example/tzsearch/tmdb-proxy.php";
    static final String WATCH_ROUTE = "sampleco.example/tzsearch/watch-availability.php";

    /**
     * Set by freshApp before each test, so no results or open details dialog carry over between
     * tests.
     */
    MainActivity act;

    @Before
    public void freshApp() {
        Steps.freshServer();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theSearchButtonShowsMatchingCardsWithPostersInTheAppLanguage() throws Exception {
        // The button is found by its default-language text before the language preference is
        // written. Status and request still come out Ukrainian, so the preference is read when the
        // search runs.
        Button searchButton = Steps.button(act.queryInput.getRootView(), MainActivity.tr(act, "search"));
        act.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("language", "uk").commit();
        act.queryInput.setText("Матриця");
        // The click starts the request and shows progress at once. search("") then only waits and
        // does not start a second query.
        searchButton.performClick();
        assertEquals(View.VISIBLE, act.progressView.getVisibility());
        search("");
        assertEquals(View.GONE, act.progressView.getVisibility());
        // In Ukrainian the status names the count and puts the query in «» quotes.
        assertEquals("Знайдено 1 за «Матриця»", act.statusView.getText().toString());
        // A card's text starts with the title, then the year and the kind joined by " · ".
        assertTrue(texts(act.results), texts(act.results).startsWith("Матриця\n1999 · Фільм"));
        // TMDB was asked in the app's language, and the poster came from image.tmdb.org.
        String asked = new JSONObject(StandIns.control("last?route=" + PROXY_ROUTE)).getString("url");
        // The app language "uk" is sent to TMDB as "uk-UA".
        assertTrue(asked, asked.contains("language=uk-UA"));
        // The poster is the first child of the first card. It arrives after the text, so the test
        // waits for a drawable.
        ImageView poster = (ImageView) ((ViewGroup) act.results.getChildAt(0)).getChildAt(0);
        waitUntil(() -> poster.getDrawable() != null);
        // Focus raises the card; leaving the list puts it back.
        View card = act.results.getChildAt(0);
        // The listener is called directly. Idling 400 ms lets the raise finish at a scale of 1.04.
        card.getOnFocusChangeListener().onFocusChange(card, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1.04f, card.getScaleX(), 0.001f);
        // Removing the card from the list puts its scale back to 1.
        act.results.removeAllViews();
        assertEquals(1f, card.getScaleX(), 0.001f);
    }

    @Test
    public void aYearOrAGenreWordNarrowsTheResult() throws Exception {
        search("Dune");
        assertTrue(texts(act.results), texts(act.results).contains("Dune: Part Two"));
        // Adding the year 2021 puts the 2021 film first and drops Part Two altogether, so the year
        // narrows the list rather than only reordering it.
        search("Dune 2021");
        assertTrue(texts(act.results), texts(act.results).startsWith("Dune\n2021"));
        assertFalse(texts(act.results), texts(act.results).contains("Dune: Part Two"));
        // Sci-fi series: TMDB files them under 10765, not the films' 878.
        search("фантастичні серіали");
        // The Ukrainian query "sci-fi series" yields six cards, and the loop checks that each one
        // is labelled Series.
        assertEquals(6, act.results.getChildCount());
        for (int i = 0; i < act.results.getChildCount(); i++) {
            assertTrue(texts(act.results.getChildAt(i)), texts(act.results.getChildAt(i)).contains(" · Series"));
        }
        assertTrue(texts(act.results), texts(act.results).contains("Stranger Things"));
    }

    @Test
    public void anUnknownTitleAndAProxyErrorShowInTheStatusLine() throws Exception {
        search("Ґрунтозмішувач");
        assertEquals(0, act.results.getChildCount());
        // In the default language the empty-result status quotes the query in “” quotes.
        assertEquals("Nothing found for “Ґрунтозмішувач”", act.statusView.getText().toString());
        // Makes the proxy route answer 502. The status line then reports the HTTP code instead of
        // a count.
        StandIns.control("fail?route=" + PROXY_ROUTE + "&status=502");
        search("Matrix");
        assertEquals("Search failed: HTTP 502", act.statusView.getText().toString());
    }

    @Test
    public void aCardOpensDetailsWithCastDirectorAndClickableSimilarTitles() throws Exception {
        search("Matrix");
        // Clicking a card opens the details dialog. Its text fills in only after a further
        // request, so the wait looks for a cast name.
        act.results.getChildAt(0).performClick();
        waitUntil(() -> act.details.text.getText().toString().contains("Keanu Reeves"));
        String details = act.details.text.getText().toString();
        assertTrue(details, details.contains("Director: Lana Wachowski, Lilly Wachowski"));
        assertTrue(details, details.contains("136 min"));
        // Similar titles arrive later still, as buttons labelled with the title and year.
        waitUntil(() -> act.details.similar.getChildAt(0) instanceof Button);
        assertTrue(texts(act.details.similar), texts(act.details.similar).contains("Blade Runner 2049"));
        // Clicking a similar title makes act.details point at that title's suggestion.
        Steps.button(act.details.similar, "Inception · 2010").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Inception", act.details.suggestion.title);
        // Dismissing the dialog clears act.details once the main looper runs.
        act.details.dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, act.details);
    }

    @Test
    public void whereToWatchListsOnlyInstalledAppsAndAClickOpensAndStoresTheDeepLink() throws Exception {
        // Registers one package with a leanback launcher activity, which the where-to-watch list
        // counts as installed.
        ComponentName netflix = new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(netflix);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(netflix, launcher);
        search("Matrix");
        act.results.getChildAt(0).performClick();
        // The Matrix is on Netflix, Prime Video and MEGOGO; only Netflix is installed.
        waitUntil(() -> act.details.watch.getChildAt(0) instanceof Button);
        // Only one of the title's three services is installed, so exactly one button is shown.
        assertEquals(1, act.details.watch.getChildCount());
        act.details.watch.getChildAt(0).performClick();
        // The click starts an ACTION_VIEW intent aimed at that package, with the service's deep
        // link as data.
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.netflix.ninja", opened.getPackage());
        assertEquals("https://www.netflix.com/title/70000603", opened.getDataString());
        // Storing the chosen link is a separate request on the watch route after the click.
        // Waiting for a body containing "store" skips any earlier request on that route.
        waitUntil(() -> StandIns.control("last?route=" + WATCH_ROUTE).contains("\"store\""));
        JSONObject stored = new JSONObject(StandIns.control("last?route=" + WATCH_ROUTE));
        assertEquals("603", stored.getString("tmdbId"));
        assertEquals("com.netflix.ninja", stored.getJSONObject("item").getString("packageName"));
    }

    @Test
    public void seriesGetTheSeriesBonusAndAnAnimatedSeriesIsNoFilm() throws Exception {
        JSONObject item = new JSONObject("{\"id\":1,\"name\":\"Arcane\",\"popularity\":10}");
        // The same tv item is scored twice, and only the classified query differs between the two
        // calls.
        double plain = TmdbSearcher.score(item, TmdbSearcher.parseSummary(item, "tv", "x"), ContentKind.classify(""), "x");
        double series = TmdbSearcher.score(item, TmdbSearcher.parseSummary(item, "tv", "x"), ContentKind.classify("серіал"), "x");
        // The word "series" in the query adds exactly 1200 to a tv result's score.
        assertEquals(1200.0, series - plain, 0.001);
        // "Animated series" sets both series and animated but not movie, while "animated film"
        // still counts as a movie.
        ContentKind animatedSeries = ContentKind.classify("мультсеріал");
        assertTrue(animatedSeries.series && animatedSeries.animated);
        assertFalse(animatedSeries.movie);
        assertTrue(ContentKind.classify("мультфільм").movie);
    }

    /** Runs a title search from MainActivity (empty: the one already started) and waits for its reply. */
    void search(String query) throws InterruptedException {
        // An empty query starts nothing and only waits for the search already running.
        if (!query.isEmpty()) MainActivity.runSearchQuery(act, query);
        // Polls through Steps.waitUntil, which fails the test after 30 s.
        waitUntil(() -> act.progressView.getVisibility() == View.GONE);
    }
}
