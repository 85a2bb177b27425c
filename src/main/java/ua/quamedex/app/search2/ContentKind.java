package ua.quamedex.app.search2;

import org.json.JSONObject;

/** Content-type classifier.  Maps a type word to a TMDB media kind plus an
 *  {@code animated} flag — animation is not a media type on TMDB, it is the
 *  Animation genre (16). */
public final class ContentKind {
    public final boolean movie;
    public final boolean series;
    public final boolean animated;

    public ContentKind(boolean movie, boolean series, boolean animated) {
        this.movie = movie;
        this.series = series;
        this.animated = animated;
    }

    /** Classify a type word.  Unknown/empty returns all-false, which callers
     *  treat as "no constraint" (never false-exclude). */
    public static ContentKind classify(String raw) {
        String t = TmdbSearcher.normalize(raw);
        // Plain substring matches, so any word containing a stem counts.
        boolean animated = t.contains("мульт") || t.contains("аниме")
                || t.contains("cartoon") || t.contains("animation") || t.contains("animated");
        boolean series = t.contains("сериал") || t.contains("серіал")
                || t.contains("series") || t.contains("show");
        // A series word wins, so text with both kinds of word is classified as a series.
        boolean movie = !series && (t.contains("фильм") || t.contains("фільм")
                || t.contains("movie") || t.contains("film"));
        if (animated && !series) {
            // Animated items count as movies unless a series word was found.
            movie = true;
        }
        return new ContentKind(movie, series, animated);
    }

    /** Does a TMDB endpoint ("movie"/"tv") + detail JSON satisfy this filter? */
    public boolean allows(String mediaKind, JSONObject details) {
        if (series && !"tv".equals(mediaKind)) return false;
        // Movie narrows results only when series is false.
        if (movie && !series && !"movie".equals(mediaKind)) return false;
        if (animated && !TmdbSearcher.hasGenre(details, 16)) return false;
        // An all-false kind accepts every item.
        return true;
    }
}
