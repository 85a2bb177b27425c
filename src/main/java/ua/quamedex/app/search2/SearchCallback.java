package ua.quamedex.app.search2;

/** Owner of a provider-search delivery (ActivityRunnable default kind). */
public final class SearchCallback {
    public final Object activity;

    public SearchCallback(Object activity) {
        this.activity = activity;
    }
}
