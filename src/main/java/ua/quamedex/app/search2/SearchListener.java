package ua.quamedex.app.search2;

import java.util.ArrayList;

/**
 * Callback for search outcomes: results with their query, or an error message.
 */
public interface SearchListener {
    void onResults(String query, ArrayList hits);
    void onError(String error);
}
