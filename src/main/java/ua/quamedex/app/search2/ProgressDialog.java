/*
 * Shows a modal AlertDialog with a message line and a horizontal bar that fakes indexing progress.
 * Once the dialog is shown, the caller starts tick(). Each tick moves the bar closer to 95% and
 * posts a ProgressTask of kind 0 that ticks again after 450 ms. complete() or showError() set
 * finished, which stops that loop. complete() jumps to 100% and posts a kind 1 task to dismiss the
 * dialog after 450 ms. showError() resets the bar and leaves the dialog open for the user.
 */
package ua.quamedex.app.search2;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ua.quamedex.app.MainActivity;

public final class ProgressDialog {

    public final AlertDialog dialog;
    public final MainActivity activity;
    public final TextView messageView;
    public final ProgressBar progressBar;
    /**
     * Updated only by tick, and kept within 0 to 95.
     */
    public int progress;
    /**
     * Once set, every pending or later tick returns at once.
     */
    public boolean finished;

    public ProgressDialog(MainActivity activity, String title, String message) {
        this.activity = activity;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(
                MainActivity.dp(activity, 28),
                MainActivity.dp(activity, 20),
                MainActivity.dp(activity, 28),
                MainActivity.dp(activity, 14)
        );

        messageView = MainActivity.createTextView(activity, message);
        messageView.setPadding(0, 0, 0, MainActivity.dp(activity, 14));
        layout.addView(messageView);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        layout.addView(
                progressBar,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        MainActivity.dp(activity, 28)
                )
        );

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .create();
    }

    public final void tick() {
        // Returning here also ends the self-rescheduling loop, so a closed dialog stops the
        // ticking.
        if (finished || dialog == null || !dialog.isShowing()) return;
        // The step is one twelfth of the gap to 95, with a minimum of 1. From 0 it goes to 7, then
        // 14; from 90 the gap of 5 gives 0, raised to 1, so 91. At 95 the step of 1 is capped back
        // to 95, so the bar holds there until finished is set.
        progress = Math.min(95, progress + Math.max(1, (95 - progress) / 12));
        progressBar.setProgress(progress);
        messageView.setText(MainActivity.tr(activity, "local_media_indexing") + " " + progress + "%");
        MainActivity.getMainHandler(activity).postDelayed(new ProgressTask(this, 0), 450);
    }

    public final void complete(String message) {
        // finished is set before the showing check so a tick that is already posted still stops,
        // even if the dialog is closed.
        finished = true;
        if (dialog == null || !dialog.isShowing()) return;
        progressBar.setProgress(100);
        messageView.setText(message + " 100%");
        MainActivity.getMainHandler(activity).postDelayed(new ProgressTask(this, 1), 450);
    }

    public final void showError(String message) {
        finished = true;
        // The dialog is not dismissed, so the error text stays visible until the user closes it.
        if (dialog == null || !dialog.isShowing()) return;
        progressBar.setProgress(0);
        messageView.setText(message);
    }
}
