/*
 * Delivers a weather lookup's outcome to the main screen on its thread. Kind 4 casts the result to
 * a report; any other kind casts it to an error string. Either way it is passed on with the
 * generation and label.
 */
package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** A weather reply on the main thread (NetworkTask's default kind): kind 4 the report, 5 the error text. */
public final class ActivityTask implements Runnable {
    public final InputSource2 callback;
    public final int generation;
    public final String label;
    public final Object result;
    public final int kind;

    public ActivityTask(InputSource2 callback, int generation, String label, Object result, int kind) {
        this.callback = callback;
        this.generation = generation;
        this.label = label;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The callback's activity must be the main screen, or this cast throws.
        MainActivity activity = (MainActivity) callback.activity;
        if (kind == 4) MainActivity.showWeatherReport(activity, generation, label, (WeatherReport) result);
        else MainActivity.showWeatherError(activity, generation, label, (String) result);
    }
}
