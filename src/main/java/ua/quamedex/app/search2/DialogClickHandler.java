package ua.quamedex.app.search2;

import android.content.DialogInterface;

import ua.quamedex.app.MainActivity;

/**
 * Dialog button listener that dispatches by {@code action} to a static MainActivity handler,
 * passing along the captured {@code message}.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String message;

    public DialogClickHandler(final int action, final String message, final MainActivity activity) { this.action = action; this.activity = activity; this.message = message; }

    @Override public void onClick(final DialogInterface dialog, final int which) {
        // Any action other than 0 or 1 goes to voiceModeSwitchChosen, so an unknown number is not
        // rejected. The captured message is passed through unchanged.
        switch (action) {
            case 0 -> MainActivity.handleDiagnosticsClick(activity, message, dialog, which);
            case 1 -> MainActivity.handleVoiceModeSwitchClick(activity, message, dialog, which);
            default -> MainActivity.voiceModeSwitchChosen(activity, message, dialog, which);
        }
    }
}
