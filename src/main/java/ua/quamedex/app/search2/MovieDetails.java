/*
 * An immutable holder of twenty-four text fields for a title's details card. It has no logic:
 * whoever builds it decides the content and formatting of each field, and readers only display
 * them. Because every field is a String, numbers such as budget, revenue, rating and tmdbId are
 * carried already formatted. Code that needs them as values must parse them itself.
 */
package ua.quamedex.app.search2;

/**
 * A title's details card (TmdbSearcher.parseDetails, or toCard from a suggestion alone). Every field
 * is text, "" when unknown; runtime is a film's minutes or a series' seasons and episodes.
 */
public final class MovieDetails {
    public final String title;
    public final String originalTitle;
    public final String year;
    public final String mediaType;
    public final String genres;
    public final String overview;
    public final String posterUrl;
    public final String backdropUrl;
    public final String cast;
    public final String director;
    public final String writers;
    public final String countries;
    public final String companies;
    public final String releaseDate;
    public final String budget;
    public final String revenue;
    public final String reviews;
    public final String tmdbId;
    public final String tagline;
    public final String status;
    public final String runtime;
    public final String rating;
    public final String homepage;
    public final String trailerUrl;

    /**
     * All twenty-four parameters are Strings in the order the fields are declared. Two transposed
     * arguments still compile, so a call site must be checked against this order.
     */
    public MovieDetails(String title, String originalTitle, String year, String mediaType, String genres, String overview,
            String posterUrl, String backdropUrl, String cast, String director, String writers, String countries,
            String companies, String releaseDate, String budget, String revenue, String reviews, String tmdbId,
            String tagline, String status, String runtime, String rating, String homepage, String trailerUrl) {
        // Assigned as given, with no null checks: the "" convention holds only if every caller
        // passes "" rather than null.
        this.title = title;
        this.originalTitle = originalTitle;
        this.year = year;
        this.mediaType = mediaType;
        this.genres = genres;
        this.overview = overview;
        this.posterUrl = posterUrl;
        this.backdropUrl = backdropUrl;
        this.cast = cast;
        this.director = director;
        this.writers = writers;
        this.countries = countries;
        this.companies = companies;
        this.releaseDate = releaseDate;
        this.budget = budget;
        this.revenue = revenue;
        this.reviews = reviews;
        this.tmdbId = tmdbId;
        this.tagline = tagline;
        this.status = status;
        this.runtime = runtime;
        this.rating = rating;
        this.homepage = homepage;
        this.trailerUrl = trailerUrl;
    }
}
