package ua.quamedex.app.search2;

import java.util.concurrent.atomic.AtomicBoolean;

import ua.quamedex.app.MainActivity;

/**
 * One write of the captured voice key through the internal ADB link: done is flipped by whichever
 * comes first, the outcome or the time-out.
 */
public final class KeyCaptureListener {
    public final MainActivity activity;
    public final AtomicBoolean done;
    public final TimeoutTask timeout;

    public KeyCaptureListener(MainActivity activity, AtomicBoolean done, TimeoutTask timeout) {
        this.activity = activity;
        this.done = done;
        this.timeout = timeout;
    }
}
