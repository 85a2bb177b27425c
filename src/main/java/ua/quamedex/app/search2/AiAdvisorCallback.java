/*
 * Holds the context of one pending AI request and hands its outcome back to MainActivity, using
 * static helpers there for merging, reranking, rendering and logging. On the enrichment path,
 * server candidates and returned suggestions are merged into the activity's advisor cache under
 * cacheKey, and a finish task is posted to the main handler. On the rerank path, the answer and
 * ranked list select from the candidates, and the selection is rendered. Rerank errors render the
 * original candidates instead. Every log line carries the generation.
 */
package ua.quamedex.app.search2;

import java.util.ArrayList;
import java.util.List;

import ua.quamedex.app.MainActivity;

/**
 * One callback object serves two flows, chosen by variant: 0 handles advisor card enrichment
 * (onResults(List)), 1 handles AI rerank (onResults(String, ArrayList)). Payload holds a String anchor for 0 and an
 * AiMode for 1, so each callback only works with its own variant.
 */
public final class AiAdvisorCallback implements NamedSink, SearchListener {
    // 0: advisor card enrichment, 1: AI rerank
    public final int variant;
    public final MainActivity activity;
    public final List candidates;
    public final String cacheKey;
    public final int generation;
    public final String query;
    public final Object payload;

    public AiAdvisorCallback(MainActivity activity, List candidates, String cacheKey, int generation, String query, String anchor) {
        this.variant = 0;
        this.activity = activity;
        this.candidates = candidates;
        this.cacheKey = cacheKey;
        this.generation = generation;
        this.query = query;
        this.payload = anchor;
    }

    public AiAdvisorCallback(int generation, String query, String anchor, List candidates, MainActivity activity, AiMode mode) {
        this.variant = 1;
        this.activity = activity;
        this.candidates = candidates;
        this.generation = generation;
        this.payload = mode;
        // Fields are filled crosswise here: the query argument goes into cacheKey and the anchor
        // into query, so renderAiResultsFrom gets them in that order.
        this.cacheKey = query;
        this.query = anchor;
    }

    @Override
    public final void onError(String message) {
        switch (this.variant) {
            case 0:
                // Enrichment errors are only logged; no cache entry is written and no finish task
                // is posted.
                TzDiagnosticsUtil.appendDiagnosticLog(this.activity, "ai_advisor_card_enrich_error generation=" + this.generation + " message=" + MainActivity.sanitizeForLog(message));
                return;
            default:
                TzDiagnosticsUtil.appendDiagnosticLog(this.activity, "ai_rerank_error generation=" + this.generation + " error=" + MainActivity.sanitizeForLog(message));
                // Rendering still happens on a rerank error, with the unfiltered candidates.
                MainActivity.renderAiResultsFrom(this.generation, this.cacheKey, this.query, this.candidates, this.activity, (AiMode) this.payload);
                return;
        }
    }

    @Override
    public void onResults(String answer, ArrayList ranked) {
        // payload is cast to AiMode below, so this path needs the rerank constructor.
        List selected = MainActivity.applyAiRerankFor(this.activity, this.candidates, answer, ranked);
        TzDiagnosticsUtil.appendDiagnosticLog(this.activity, "ai_rerank_done generation=" + this.generation + " ranked=" + ranked.size() + " selected=" + selected.size());
        MainActivity.renderAiResultsFrom(this.generation, this.cacheKey, this.query, selected, this.activity, (AiMode) this.payload);
    }

    @Override
    public void onResults(List suggestions) {
        List server = this.candidates;
        List merged = MainActivity.mergeAiSuggestionLists(this.activity, server, suggestions);
        // An empty merge writes nothing, so an earlier entry under cacheKey stays in place.
        if (!merged.isEmpty()) {
            MainActivity.getAiAdvisorSuggestions(this.activity).put(this.cacheKey, merged);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ai_advisor_card_enrich_done generation=").append(this.generation);
        // Null lists are logged as 0, but the merged size is read directly.
        sb.append(" server=").append(server == null ? 0 : server.size());
        sb.append(" tmdb=").append(suggestions == null ? 0 : suggestions.size());
        TzDiagnosticsUtil.appendDiagnosticLog(this.activity, sb.append(" merged=").append(merged.size()).toString());
        // The anchor comes back out of payload as a String, so this path needs the enrichment
        // constructor.
        MainActivity.getMainHandler(this.activity).post(new ProviderSearchFinish(this, this.generation, this.cacheKey, this.query, (String) this.payload, 2));
    }
}
