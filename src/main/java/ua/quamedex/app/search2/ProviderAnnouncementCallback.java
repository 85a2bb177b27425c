package ua.quamedex.app.search2;

/** Where fetched announcements go (NetworkTask 2; J18, issue 11): kind 0 shows them, others refresh. */
public final class ProviderAnnouncementCallback {
    public final Object activity;
    public final int kind;

    public ProviderAnnouncementCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
