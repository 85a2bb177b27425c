package ua.quamedex.app.search2;

/**
 * A media name parsed for the library (MediaLibraryScanner.parseMediaName): the clean title, the
 * file title, then quality holding the year and releaseTag the season/episode tag, "" when absent.
 */
public final class LocalMediaTmdbCallback {
    public final Object title;
    public final Object originalTitle;
    public final Object quality;
    public final Object releaseTag;
    /** As NetworkTask 9's owner: the activity whose library is looked up on TMDB. */
    public Object activity;

    public LocalMediaTmdbCallback(String title, String originalTitle, String quality, String releaseTag) {
        this.title = title;
        this.originalTitle = originalTitle;
        this.quality = quality;
        this.releaseTag = releaseTag;
    }

    public LocalMediaTmdbCallback(Object activity) {
        this(null, null, null, null);
        this.activity = activity;
    }
}
