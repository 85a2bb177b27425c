package ua.quamedex.app.search2;

/** The pending internal-ADB voice-key capture that a failure report cancels (NetworkTask 7; J10, issue 8). */
public final class AdbKeyCaptureTask implements Runnable {
    @Override
    public void run() {
        // J10 placeholder
    }
}
