package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** Main-thread step of the internal ADB setup; kind 1: the secure settings were written. */
public final class PostTask implements Runnable {
    public final KeyCaptureListener listener;
    public final int kind;

    public PostTask(KeyCaptureListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) MainActivity.onInternalAdbDone(listener.activity, listener);
    }
}
