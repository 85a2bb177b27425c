package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/**
 * The outcome of rating STEFANIA's answer (RatingSubmitTask) or one of her titles (RatingRequest),
 * called on the worker thread and shown on the main thread (ToastRunnable). key names the rating's
 * stats in prefs ai_rating_stats ("answer:<prompt>", "item:<mediaType>:<tmdbId>").
 */
public final class RatingCallback {
    public final MainActivity activity;
    public final String key;

    public RatingCallback(MainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    public void onSuccess(RatingStats stats) {
        MainActivity.getMainHandler(activity).post(new ToastRunnable(this, key, 1));
    }

    public void onError(String message) {
        MainActivity.getMainHandler(activity).post(new ToastRunnable(this, message, 0));
    }
}
