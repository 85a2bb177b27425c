package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.quamedex.app.Steps.texts;
import static ua.quamedex.app.Steps.waitUntil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The assistant's answer and cards, the advisor card and ratings, against the AI, TMDB-proxy and usage stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AiAssistantTest {
    static final String AI_ROUTE = "tv-search.example/api/ai-search-v24-smart-navigator.php";
    /**
     * The failure test polls this route until its last request mentions stefania_error.
     */
    static final String USAGE_ROUTE = "brightwave.example/tzsearch/usage.php";

    MainActivity act;

    @Before
    public void freshApp() {
        // Runs before the activity is built, so requests made during setup already reach the
        // prepared server.
        Steps.freshServer();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aPromptShowsStefaniasAnswerAndHerCardsMergedWithTmdbs() throws Exception {
        ask("like The Matrix");
        assertTrue(texts(act.results), texts(act.results).startsWith("Similar to \"The Matrix\": Blade Runner 2049 (2017), Inception (2010),"));
        // Her titles in her order, then the one TMDB found when asked for them.
        assertEquals(Arrays.asList("Blade Runner 2049", "Inception", "Dune", "Interstellar", "Spider-Man: Into the Spider-Verse",
                "Dune: Part Two"), cardTitles());
        assertEquals("6 titles for “like The Matrix”", act.statusView.getText().toString());
        // The AI request body is parsed as JSON: the prompt is sent exactly as typed and carries
        // no licenseKey field.
        JSONObject asked = new JSONObject(StandIns.control("last?route=" + AI_ROUTE));
        assertEquals("like The Matrix", asked.getString("prompt"));
        assertFalse(asked.has("licenseKey"));
        // Child 0 of a card row is its poster; its drawable is set some time after the answer,
        // hence the wait.
        ImageView poster = (ImageView) ((ViewGroup) act.aiTarget.cards.getChildAt(0)).getChildAt(0);
        waitUntil(() -> poster.getDrawable() != null);
    }

    @Test
    public void theAdvisorCardShowsHerPicksCompletedFromTmdbAndOpensTheirDetails() throws Exception {
        ask("Shrek");
        Steps.button(act.results, MainActivity.tr(act, "ai_advisor")).performClick();
        waitUntil(() -> texts(act.advisorCard).contains("Shrek 2 · 2004"));
        assertTrue(texts(act.advisorCard), texts(act.advisorCard).startsWith("I suggest \"Shrek\" (2001)."));
        // The advisor's pick buttons are labelled title, year and IMDb rating joined by " · ".
        Steps.button(act.advisorCard, "Shrek 2 · 2004 · IMDb 7.3/10").performClick();
        assertEquals("Shrek 2", act.details.suggestion.title);
    }

    @Test
    public void ratingATitleAndTheAnswerToastsTheSavedAverageWhichOutlivesARestart() throws Exception {
        ask("Shrek");
        // Row 0 of the cards is the first title; its rating is stored apart from the answer's.
        assertEquals("Rating saved · average 4.0 · 1 votes", rate(act.aiTarget.cards.getChildAt(0), "4"));
        View answerRating = act.results.getChildAt(1);
        // Child 1 of results holds the rating buttons for the answer itself.
        assertEquals("Rating saved · average 5.0 · 1 votes", rate(answerRating, "5"));
        // Votes 5 and 3 average to (5 + 3) / 2 = 4.0 over 2 votes.
        assertEquals("Rating saved · average 4.0 · 2 votes", rate(answerRating, "3"));
        // A second activity reads the stored stats back, keyed "answer:shrek" for the answer and
        // "item:movie:808" for the first card.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("average 4.0 · 2 votes", MainActivity.aiRatingStatsText(restarted, MainActivity.loadRatingStatsFor(restarted, "answer:shrek")));
        assertEquals("average 4.0 · 1 votes", MainActivity.aiRatingStatsText(restarted, MainActivity.loadRatingStatsFor(restarted, "item:movie:808")));
    }

    @Test
    public void whenStefaniaFailsTmdbsCardsShowUnrankedAndTheStatusSaysSheIsUnavailable() throws Exception {
        StandIns.control("fail?route=" + AI_ROUTE + "&status=503");
        // A widget submit with the AI extra starts the query at launch, so no button is pressed
        // here.
        act = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_WIDGET_SUBMIT).putExtra("query", "Dune")
                .putExtra(MainActivity.EXTRA_WIDGET_AI, true)).setup().get();
        waitUntil(() -> act.progressView.getVisibility() == View.GONE);
        assertEquals("STEFANIA temporarily unavailable. Please retry.", act.statusView.getText().toString());
        // Even without the assistant, the TMDB titles still come back as cards, in TMDB's order.
        assertEquals(Arrays.asList("Dune", "Dune: Part Two"), cardTitles());
        // The usage report comes after the status is shown, so it is polled rather than read once.
        waitUntil(() -> last(USAGE_ROUTE).contains("stefania_error"));
    }

    /** Types the prompt, presses the AI button and waits until the whole answer is in. */
    void ask(String prompt) throws InterruptedException {
        act.queryInput.setText(prompt);
        Steps.button(act.queryInput.getRootView(), MainActivity.tr(act, "ai")).performClick();
        // The progress view going GONE is taken as the signal that the whole answer has been
        // shown.
        waitUntil(() -> act.progressView.getVisibility() == View.GONE);
    }

    List<String> cardTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < act.aiTarget.cards.getChildCount(); i++) {
            // Child 1 of each card row is a group of texts whose first child is the title.
            ViewGroup texts = (ViewGroup) ((ViewGroup) act.aiTarget.cards.getChildAt(i)).getChildAt(1);
            titles.add(((TextView) texts.getChildAt(0)).getText().toString());
        }
        return titles;
    }

    static String rate(View row, String rating) throws InterruptedException {
        // Counts toasts before the click, so an earlier toast is never mistaken for this rating's
        // answer.
        int shown = ShadowToast.shownToastCount();
        Steps.button(row, rating).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static String last(String route) {
        try {
            return StandIns.control("last?route=" + route);
        } catch (StandIns.HttpError nothingYet) {
            return "";
        }
    }
}
