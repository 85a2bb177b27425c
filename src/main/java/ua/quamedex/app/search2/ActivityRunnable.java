/*
 * Packs a target and up to four untyped arguments into one immutable Runnable, so that a static
 * MainActivity callback can be posted now and run later. run() reads kind and casts the stored
 * fields to the types its branch expects. Kind 0 indexes a Samba source from four text fields,
 * kind 1 starts speech recognition, kind 2 reports a status message once, and any other kind
 * handles a list of search candidates. If the arguments do not match the kind, the casts throw
 * ClassCastException when the task runs, not when it is built.
 */
package ua.quamedex.app.search2;

import android.content.ComponentName;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ua.quamedex.app.MainActivity;

/**
 * Dispatches one of several {@link MainActivity} callbacks, selected by {@code kind},
 * with the target and up to four arguments bundled into one object.
 */
public final class ActivityRunnable implements Runnable {
    /**
     * Values 0, 1 and 2 have their own branches; every other value, including negatives, goes to
     * the search branch.
     */
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActivityRunnable(Object target, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // All four arguments must be EditText instances here, and they are passed in
                    // field order.
                    MainActivity.indexSambaSource((MainActivity) target, (EditText) first, (EditText) second, (EditText) third, (EditText) fourth);
                    return;
                }
            case 1:
                {
                    // The fields are not passed in order: first is the session, second the
                    // listener, third the recognizer and fourth the component name.
                    SpeechRecognizer recognizer = (SpeechRecognizer) third;
                    VoiceSession state = (VoiceSession) first;
                    VoiceRecognitionListener callback = (VoiceRecognitionListener) second;
                    MainActivity.startSpeechRecognition((MainActivity) target, state, callback, recognizer, (ComponentName) fourth);
                    return;
                }
            case 2:
                {
                    StatusReporter reporter = (StatusReporter) target;
                    // only the first caller to flip the flag reports the status
                    if (((AtomicBoolean) first).compareAndSet(false, true)) {
                        MainActivity activity = (MainActivity) reporter.activity;
                        // Removes any pending post of the timeout task from the main handler, so
                        // the timeout does not also fire after the status is shown.
                        MainActivity.getMainHandler(activity).removeCallbacks((TimeoutTask) second);
                        TextView view = MainActivity.getStatusView(activity);
                        String message = (String) third;
                        view.setText(message);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        Runnable next = (Runnable) fourth;
                        // The follow-up runnable is optional; when present it is posted 900 ms
                        // after the message is shown, and null skips it.
                        if (next != null) {
                            MainActivity.getMainHandler(activity).postDelayed(next, 900L);
                        }
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = (MainActivity) ((SearchCallback) target).activity;
                    List extra = (List) fourth;
                    List candidates = (List) first;
                    SearchRequest request = (SearchRequest) second;
                    String query = (String) third;
                    // A null or empty candidate list goes straight to the fallback search;
                    // otherwise the candidates are matched against the query, and an empty match
                    // list also falls back. Non-empty matches are shown before they are stored.
                    if (candidates != null && !candidates.isEmpty()) {
                        List matches = MainActivity.matchResults(activity, query, candidates, extra);
                        if (matches.isEmpty()) {
                            MainActivity.fallbackSearch(activity, request, query, extra);
                        } else {
                            MainActivity.showResults(activity, request, matches);
                            MainActivity.storeResults(activity, query, matches, extra);
                        }
                    } else {
                        MainActivity.fallbackSearch(activity, request, query, extra);
                    }
                    return;
                }
        }
    }
}
