/*
 * Wraps the start of voice input in a Callable, so the caller can hand it to whatever runs
 * Callables. All context is captured at construction and none is computed here.
 */
package ua.quamedex.app.search2;

import android.content.ComponentName;
import android.speech.SpeechRecognizer;

import java.util.concurrent.Callable;

import ua.quamedex.app.MainActivity;

/** Callable, передающий захваченные значения в {@code MainActivity.onVoiceInputStarted}
 *  и возвращающий её результат. */
public final class RecognizerTask implements Callable {
    public RecognizerTask(MainActivity activity, VoiceSession session,
                   SpeechRecognizer recognizer,
                   long generation,
                   VoiceRecognitionListener listener,
                   DeviceProfile profile,
                   ComponentName component) {
      this.activity = activity;
      this.session = session;
      this.recognizer = recognizer;
      this.generation = generation;
      this.listener = listener;
      this.profile = profile;
      this.component = component;
    }
    /**
     * Each call re-invokes the static method with the same captured arguments, and nothing caches
     * its result between calls.
     */
    @Override public final Object call() {
      return MainActivity.onVoiceInputStarted(activity, session, recognizer,
              generation, listener, profile, component);
    }
    public final MainActivity activity;
    public final VoiceSession session;
    public final SpeechRecognizer recognizer;
    /**
     * The generation is a primitive copied at construction, so later changes to the caller's
     * counter do not reach this task.
     */
    public final long generation;
    public final VoiceRecognitionListener listener;
    public final DeviceProfile profile;
    public final ComponentName component;
}
