/*
 * Routes a dialog button click to one of several static MainActivity handlers, chosen by an int
 * action code fixed at construction, and passes along a stored target and payload. One listener
 * class serves many different dialogs.
 */
package ua.quamedex.app.search2;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import ua.quamedex.app.MainActivity;

public final class ClickDispatcher implements DialogInterface.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;
    public final Object payload;

    public ClickDispatcher(KeyEvent.Callback target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Codes 0 to 4 pick specific handlers, and any other value, negative ones included, falls
        // to openUpdateDetails. Each branch casts target and payload to the types its handler
        // takes. A dispatcher built with the wrong pair for its code throws ClassCastException,
        // but only when it is clicked.
        switch (this.action) {
            case 0:
                MainActivity.skipProvider((MainActivity) this.target, (SearchSuggestion) this.payload, dialogInterface, which);
                return;
            case 1:
                MainActivity.chooseSambaShare((EditText) this.target, (String) this.payload, dialogInterface, which);
                return;
            case 2:
                MainActivity.onAdbVoiceKeyConfirm((MainActivity) this.target, (AdbVoiceKey) this.payload, dialogInterface, which);
                return;
            case 3:
                MainActivity.openAnnouncementPage((MainActivity) this.target, (Announcement) this.payload, dialogInterface, which);
                return;
            case 4:
                MainActivity.onProCodeActivationInput((MainActivity) this.target, (EditText) this.payload, dialogInterface, which);
                return;
            default:
                MainActivity.openUpdateDetails((MainActivity) this.target, (UpdateInfo) this.payload, dialogInterface, which);
                return;
        }
    }
}
