/*
 * Runs a deferred step for a ProgressDialog on the handler it was posted to. Kind 0 calls tick(),
 * which may post another task. Any other kind dismisses the dialog.
 */
package ua.quamedex.app.search2;

import android.app.Dialog;

public final class ProgressTask implements Runnable {

    public final int kind;
    public final ProgressDialog owner;

    public ProgressTask(ProgressDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.tick();
                return;
            default:
                Dialog dialog = owner.dialog;
                // The isShowing check makes dismissal do nothing if the dialog was already closed.
                if (dialog.isShowing()) dialog.dismiss();
                return;
        }
    }
}
