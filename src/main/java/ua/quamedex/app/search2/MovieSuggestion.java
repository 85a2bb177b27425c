package ua.quamedex.app.search2;

/**
 * One title as a search (TmdbSearcher.parseSummary) or the AI server (SearchResultParser) gives it.
 * type is "movie" or "series", mediaType TMDB's "movie" or "tv"; searchQuery is the text to look the
 * title up with in other apps, tmdbQuery the user's query it was found for.
 */
public final class MovieSuggestion {
    public final String title;
    public final String originalTitle;
    public final String year;
    public final String type;
    public final String overview;
    public final String posterUrl;
    public final String searchQuery;
    public final String tmdbId;
    public final String mediaType;
    public final String genres;
    public final String tmdbQuery;
    public final String rating;

    public MovieSuggestion(String title, String originalTitle, String year, String type, String overview, String posterUrl,
            String searchQuery, String tmdbId, String mediaType, String genres, String tmdbQuery, String rating) {
        this.title = title;
        this.originalTitle = originalTitle;
        this.year = year;
        this.type = type;
        this.overview = overview;
        this.posterUrl = posterUrl;
        this.searchQuery = searchQuery;
        this.tmdbId = tmdbId;
        this.mediaType = mediaType;
        this.genres = genres;
        this.tmdbQuery = tmdbQuery;
        this.rating = rating;
    }
}
