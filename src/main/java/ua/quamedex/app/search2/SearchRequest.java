package ua.quamedex.app.search2;

/** The running provider search (J5); ActivityRunnable only hands it on. */
public final class SearchRequest {
}
