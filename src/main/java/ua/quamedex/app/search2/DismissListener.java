/*
 * Routes a dialog's dismiss event to one of two MainActivity handlers chosen by mode. Mode 0 casts
 * the payload to AlertDialog for the movie-details handler, and any other mode casts it to
 * Announcement. A payload whose type does not match the mode throws ClassCastException.
 */
package ua.quamedex.app.search2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ua.quamedex.app.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public DismissListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MainActivity.handleMovieDetailsDismiss(this.activity, (AlertDialog) this.payload, dialogInterface);
                break;
            default:
                MainActivity.handleAnnouncementDismiss(this.activity, (Announcement) this.payload, dialogInterface);
                break;
        }
    }
}
