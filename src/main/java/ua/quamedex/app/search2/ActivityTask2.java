/*
 * Wraps an activity and its progress dialog so that an indexing pass can be handed off as a
 * Runnable; the pass is chosen from kind only when run() executes.
 */
package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/**
 * Kind 0 runs the device storage indexing. Any other kind runs the DLNA indexing.
 */
public final class ActivityTask2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ProgressDialog dlg;

    public ActivityTask2(MainActivity activity, ProgressDialog dlg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dlg = dlg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.runStorageIndexing(activity, dlg);
                break;
            default:
                MainActivity.runDlnaIndexing(activity, dlg);
        }
    }
}
