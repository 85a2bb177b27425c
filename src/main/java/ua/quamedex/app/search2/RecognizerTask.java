package ua.quamedex.app.search2;

import android.content.ComponentName;
import android.speech.SpeechRecognizer;

import java.util.concurrent.Callable;

import ua.quamedex.app.MainActivity;

/** Callable, передающий захваченные значения в {@code MainActivity.onVoiceInputStarted}
 *  и возвращающий её результат. */
public final class RecognizerTask implements Callable {
    /**
     * Arguments are stored by position even where the names differ: gen goes to startTime, engine
     * to state, and targetComponent to callback.
     */
    public RecognizerTask(MainActivity a, VoiceSession l,
                   SpeechRecognizer idle,
                   long gen,
                   VoiceRecognitionListener engine,
                   DeviceProfile targetComponent,
                   ComponentName effectiveTarget) {
      this.activity = a;
      this.listener = l;
      this.recognizer = idle;
      this.startTime = gen;
      this.state = engine;
      this.callback = targetComponent;
      this.component = effectiveTarget;
    }
    @Override public final Object call() {
      // The fields must be passed in constructor order. The activity is held until the task runs.
      return MainActivity.onVoiceInputStarted(activity, listener, recognizer,
              startTime, state, callback, component);
    }
    public final MainActivity activity;
    public final VoiceSession listener;
    public final SpeechRecognizer recognizer;
    public final long startTime;
    public final VoiceRecognitionListener state;
    public final DeviceProfile callback;
    public final ComponentName component;
}
