package ua.quamedex.app.search2;

/** One remote announcement (AiAdvisorHelper.fetchAnnouncements); url is empty when it has no page to open. */
public final class Announcement {
    public final String id;
    public final String title;
    public final String text;
    public final String url;

    public Announcement(String id, String title, String text, String url) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.url = url;
    }
}
