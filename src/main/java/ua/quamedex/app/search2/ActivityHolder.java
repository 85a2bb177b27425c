package ua.quamedex.app.search2;

/**
 * A parsed media name (TzDiagnosticsUtil.parseMediaName): the title, the file title, the year,
 * the season and the candidate titles.
 */
public final class ActivityHolder {
    public final String title;
    public final Object fileTitle;
    public final Object year;
    public final Object season;
    public final Object candidates;

    public ActivityHolder(String title, Object fileTitle, Object year, Object season, Object candidates) {
        this.title = title;
        this.fileTitle = fileTitle;
        this.year = year;
        this.season = season;
        this.candidates = candidates;
    }
}
