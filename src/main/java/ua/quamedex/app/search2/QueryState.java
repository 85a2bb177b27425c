package ua.quamedex.app.search2;

/** The title a local media item is being matched to on TMDB (J15, issue 10). */
public final class QueryState {
}
