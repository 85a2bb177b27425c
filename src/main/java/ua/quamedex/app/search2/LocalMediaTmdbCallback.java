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
    /** The activity a local-media identification reports to (NetworkTask 9). */
    public Object activity;

    public LocalMediaTmdbCallback(String title, String originalTitle, String quality, String releaseTag) {
        this.title = title;
        this.originalTitle = originalTitle;
        this.quality = quality;
        this.releaseTag = releaseTag;
    }
}
