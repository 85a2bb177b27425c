package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** AI search (J6): the TMDB part of an AI answer failed; runs on the main thread. */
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
        MainActivity.pending((MainActivity) ((AiAnswerCallback) sink.storage).activity, "J6"); // J6 placeholder
    }
}
