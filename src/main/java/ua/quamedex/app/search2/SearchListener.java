package ua.quamedex.app.search2;

import java.util.ArrayList;

/**
 * Callback for search outcomes: results with the answer text that came with them, or an error message.
 */
public interface SearchListener {
    void onResults(String answer, ArrayList hits);
    void onError(String error);
}
