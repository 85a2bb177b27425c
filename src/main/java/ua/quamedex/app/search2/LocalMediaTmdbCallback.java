package ua.quamedex.app.search2;

/**
 * A media name parsed for the library (MediaLibraryScanner.parseMediaName): the clean title, the
 * file title, then the year and the season/episode tag, "" when absent.
 */
public final class LocalMediaTmdbCallback {
    public final Object title;
    public final Object originalTitle;
    public final Object year;
    public final Object season;
    /** As NetworkTask 9's owner: the activity whose library is looked up on TMDB. */
    public Object activity;

    public LocalMediaTmdbCallback(String title, String originalTitle, String year, String season) {
        this.title = title;
        this.originalTitle = originalTitle;
        this.year = year;
        this.season = season;
    }

    public LocalMediaTmdbCallback(Object activity) {
        this(null, null, null, null);
        this.activity = activity;
    }
}
