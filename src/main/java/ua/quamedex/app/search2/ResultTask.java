package ua.quamedex.app.search2;

import java.util.List;

import ua.quamedex.app.MainActivity;

/** Local media (J15): the TMDB matches found for an item; runs on the main thread. */
public final class ResultTask implements Runnable {
    public final AuthKeyManager manager;
    public final QueryState state;
    public final List results;
    public final QueryCallback callback;
    public final int kind;

    public ResultTask(AuthKeyManager manager, QueryState state, List results, QueryCallback callback, int kind) {
        this.manager = manager;
        this.state = state;
        this.results = results;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity.pending((MainActivity) manager.owner, "J15"); // J15 placeholder
    }
}
