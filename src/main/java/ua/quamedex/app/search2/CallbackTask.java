package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** Local media (J15): the TMDB lookup of a library item failed; it stays unlinked. Runs on the main thread. */
public final class CallbackTask implements Runnable {
    public final AuthKeyManager manager;
    public final MovieSuggestion state;
    public final LocalMediaItem callback;
    public final int kind;

    public CallbackTask(AuthKeyManager manager, MovieSuggestion state, LocalMediaItem callback, int kind) {
        this.manager = manager;
        this.state = state;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        TzDiagnosticsUtil.appendDiagnosticLog((MainActivity) manager.owner, "local_media_tmdb_failed title=" + callback.title);
    }
}
