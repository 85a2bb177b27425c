package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** Local media: the TMDB lookup of a library item failed; it stays unlinked. Runs on the main thread. */
public final class CallbackTask implements Runnable {
    public final AuthKeyManager manager;
    public final MovieSuggestion suggestion;
    public final LocalMediaItem item;
    public final int kind;

    public CallbackTask(AuthKeyManager manager, MovieSuggestion suggestion, LocalMediaItem item, int kind) {
        this.manager = manager;
        this.suggestion = suggestion;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        TzDiagnosticsUtil.appendDiagnosticLog((MainActivity) manager.owner, "local_media_tmdb_failed title=" + item.title);
    }
}
