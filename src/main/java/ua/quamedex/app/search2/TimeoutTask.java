package ua.quamedex.app.search2;

import java.util.concurrent.atomic.AtomicBoolean;

import ua.quamedex.app.MainActivity;

/** The internal ADB setup's time-out: reports the failure unless the outcome came first. */
public final class TimeoutTask implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean done;

    public TimeoutTask(MainActivity activity, AtomicBoolean done) {
        this.activity = activity;
        this.done = done;
    }

    @Override
    public void run() {
        new ActivityRunnable(new StatusReporter(activity), done, this, MainActivity.internalAdbFailureText(activity, "timeout"), null, 2).run();
    }
}
