/*
 * Runs on the main thread when candidate titles for an AI prompt could not be fetched. It logs the
 * error, then renders the AI results from an empty candidate list, so the request carries on
 * without candidates.
 */
package ua.quamedex.app.search2;

import java.util.ArrayList;

import ua.quamedex.app.MainActivity;

/** AI search: TMDB's titles for the prompt could not be had; on the main thread STEFANIA is asked without them. */
public final class AiResultsRunnable implements Runnable {
    public final AuthKeyStore sink;
    public final int requestId;
    public final String query;
    public final String anchor;
    public final AiMode mode;
    public final String error;

    public AiResultsRunnable(AuthKeyStore sink, int requestId, String query, String anchor, AiMode mode, String error) {
        this.sink = sink;
        this.requestId = requestId;
        this.query = query;
        this.anchor = anchor;
        this.mode = mode;
        this.error = error;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) ((AiAnswerCallback) sink.storage).activity;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "ai_candidates_error generation=" + requestId + " error=" + MainActivity.sanitizeForLog(error));
        // The empty candidate list lets the same render path run as when candidates did arrive.
        MainActivity.renderAiResultsFrom(requestId, query, anchor, new ArrayList(), activity, mode);
    }
}
