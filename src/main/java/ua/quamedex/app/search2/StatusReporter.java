package ua.quamedex.app.search2;

/** Owner of a one-shot status report (ActivityRunnable kind 2). */
public final class StatusReporter {
    public final Object activity;

    public StatusReporter(Object activity) {
        this.activity = activity;
    }
}
