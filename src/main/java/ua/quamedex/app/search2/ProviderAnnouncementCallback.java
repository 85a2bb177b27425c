package ua.quamedex.app.search2;

/** Where NetworkTask kind 2 hands the announcements: kind 0 shows them, any other kind refreshes them. */
public final class ProviderAnnouncementCallback {
    public final Object activity;
    public final int kind;

    public ProviderAnnouncementCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
