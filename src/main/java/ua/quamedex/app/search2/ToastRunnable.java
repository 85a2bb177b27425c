/*
 * Shows a toast for a rating outcome, using the owner's activity and translated texts. Kind 0
 * shows a long error toast with text appended. Any other kind treats text as the key for loading
 * rating stats and shows a short saved message with those stats.
 */
package ua.quamedex.app.search2;

import android.widget.Toast;

import ua.quamedex.app.MainActivity;

public final class ToastRunnable implements Runnable {
    public final RatingCallback owner;
    public final String text;
    public final int kind;

    public ToastRunnable(RatingCallback owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        // Only 0 is special; every other kind value takes the saved-message path.
        switch (this.kind) {
            case 0:
                MainActivity activity = this.owner.activity;
                // Toast.makeText needs a thread with a Looper, so this must run on such a thread,
                // typically the main one.
                Toast.makeText(activity, MainActivity.tr(activity, "ai_accuracy_error") + ": " + this.text, Toast.LENGTH_LONG).show();
                return;
            default:
                MainActivity ownerActivity = this.owner.activity;
                String msg = MainActivity.tr(ownerActivity, "ai_accuracy_saved") + " · " + MainActivity.aiRatingStatsText(ownerActivity, MainActivity.loadRatingStatsFor(ownerActivity, this.text));
                Toast.makeText(ownerActivity, msg, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
