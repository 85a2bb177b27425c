package ua.quamedex.app.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background threads: the history channel job, the searches in the installed apps. */
public final class BackgroundExecutors {
    public static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "tz-background");
        thread.setDaemon(true);
        return thread;
    });
}
