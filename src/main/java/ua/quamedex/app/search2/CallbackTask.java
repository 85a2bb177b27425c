package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** Local media (J15): no TMDB match was found for an item; runs on the main thread. */
public final class CallbackTask implements Runnable {
    public final AuthKeyManager manager;
    public final QueryState state;
    public final QueryCallback callback;
    public final int kind;

    public CallbackTask(AuthKeyManager manager, QueryState state, QueryCallback callback, int kind) {
        this.manager = manager;
        this.state = state;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity.pending((MainActivity) manager.owner, "J15"); // J15 placeholder
    }
}
