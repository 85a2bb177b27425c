package ua.quamedex.app.search2;

import java.util.List;

import ua.quamedex.app.MainActivity;

/**
 * The receiver of a background request for the activity. NetworkTask 10 hands it a details
 * dialog's similar titles or the error; generation is that dialog's, label its title. For the weather
 * (NetworkTask's default kind) label is the request's label and generation the request's.
 */
public final class InputSource2 {
    public final Object activity;
    public final Object label;
    public final int generation;

    public InputSource2(Object activity, Object label, int generation) {
        this.activity = activity;
        this.label = label;
        this.generation = generation;
    }

    public void onSimilarLoaded(List<MovieSuggestion> titles) {
        MainActivity act = (MainActivity) activity;
        MainActivity.getMainHandler(act).post(() -> MainActivity.onSimilarLoaded(act, generation, titles));
    }

    public void onError(String message) {
        MainActivity act = (MainActivity) activity;
        MainActivity.getMainHandler(act).post(() -> MainActivity.onSimilarError(act, generation, message));
    }
}
