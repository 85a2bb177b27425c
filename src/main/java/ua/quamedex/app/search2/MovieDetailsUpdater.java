package ua.quamedex.app.search2;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.quamedex.app.MainActivity;

/**
 * One open details dialog and its views. NetworkTask 11 hands it the details (update),
 * NetworkTask 12 the apps that open the title (onWatchCache) or why none could be found (onError);
 * each is shown on the main thread, and dropped once the dialog has closed.
 */
public final class MovieDetailsUpdater {
    public final MainActivity activity;
    public final MovieSuggestion suggestion;
    public final int generation;
    public AlertDialog dialog;
    public TextView text;
    public LinearLayout watch;
    public LinearLayout similar;

    public MovieDetailsUpdater(MainActivity activity, MovieSuggestion suggestion, int generation) {
        this.activity = activity;
        this.suggestion = suggestion;
        this.generation = generation;
    }

    public void update(MovieDetails details) {
        MainActivity.getMainHandler(activity).post(() -> MainActivity.showMovieDetails(activity, this, details));
    }

    public void onWatchCache(ArrayList<SearchResult> results, boolean cached) {
        MainActivity.getMainHandler(activity).post(() -> MainActivity.showWatchOptions(activity, this, results));
    }

    public void onError(String message) {
        MainActivity.getMainHandler(activity).post(() -> MainActivity.showWatchError(activity, this, message));
    }
}
