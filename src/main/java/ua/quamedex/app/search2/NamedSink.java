package ua.quamedex.app.search2;

import java.util.List;

/**
 * Receives the outcome of a TMDB search (TmdbSearcher.searchAsync): the titles found, or an error
 * message.
 */
public interface NamedSink {
    void onResults(List results);
    void onError(String message);
}
