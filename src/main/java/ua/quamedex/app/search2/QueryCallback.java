package ua.quamedex.app.search2;

/** The local media item a TMDB match is for (J15, issue 10). */
public final class QueryCallback {
}
