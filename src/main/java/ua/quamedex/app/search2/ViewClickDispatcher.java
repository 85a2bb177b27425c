/*
 * Serves many views with one click listener class: each instance is built with an action code, and
 * onClick forwards the view to the MainActivity static handler that code selects. Codes 0 to 26
 * expect the captured object to be the activity, and any other code treats it as an AlertDialog
 * array.
 */
package ua.quamedex.app.search2;

import android.app.AlertDialog;
import android.view.View;

import ua.quamedex.app.MainActivity;

/**
 * Dispatches view clicks by {@code action} to static MainActivity handlers; the default action
 * works on a captured dialog holder instead of the activity.
 */
public final class ViewClickDispatcher implements View.OnClickListener {
    public final int action;
    /**
     * Typed as Object so it can hold either the activity or the dialog array; if action and object
     * do not match, a ClassCastException is thrown on click.
     */
    public final Object activity;

    /**
     * The constructor takes the object first and the action second, the reverse of the field
     * order.
     */
    public ViewClickDispatcher(final Object activity, final int action) { this.action = action; this.activity = activity; }

    @Override public void onClick(final View view) {
        switch (action) {
            case 0 -> MainActivity.toggleDrawer((MainActivity) activity, view);
            case 1 -> MainActivity.openSettings((MainActivity) activity, view);
            case 2 -> MainActivity.openSearch((MainActivity) activity, view);
            case 3 -> MainActivity.openLibrary((MainActivity) activity, view);
            case 4 -> MainActivity.closeDrawer((MainActivity) activity, view);
            case 5 -> MainActivity.checkForUpdates((MainActivity) activity, view);
            case 6 -> MainActivity.resetApp((MainActivity) activity, view);
            case 7 -> MainActivity.archiveNow((MainActivity) activity, view);
            case 8 -> MainActivity.changeMediaFolder((MainActivity) activity, view);
            case 9 -> MainActivity.openRenderPicker((MainActivity) activity, view);
            case 10 -> MainActivity.openUpdateDialog((MainActivity) activity, view);
            case 11 -> MainActivity.changeLanguage((MainActivity) activity, view);
            case 12 -> MainActivity.disconnectDlna((MainActivity) activity, view);
            case 13 -> MainActivity.indexDeviceStorage((MainActivity) activity, view);
            case 14 -> MainActivity.toggleTmdbKey((MainActivity) activity, view);
            case 15 -> MainActivity.editSambaSource((MainActivity) activity, view);
            case 16 -> MainActivity.scan((MainActivity) activity, view);
            case 17 -> MainActivity.togglePartnerQr((MainActivity) activity, view);
            case 18 -> MainActivity.playRandomPick((MainActivity) activity, view);
            case 19 -> MainActivity.editTmdbKey((MainActivity) activity, view);
            case 20 -> MainActivity.clearCaches((MainActivity) activity, view);
            case 21 -> MainActivity.changeRecents((MainActivity) activity, view);
            case 22 -> MainActivity.showHistory((MainActivity) activity, view);
            case 23 -> MainActivity.indexMediaServers((MainActivity) activity, view);
            case 24 -> MainActivity.showAppVersion((MainActivity) activity, view);
            case 25 -> MainActivity.openVoiceSettings((MainActivity) activity, view);
            case 26 -> MainActivity.showDiagnostics((MainActivity) activity, view);
            // Every code outside 0 to 26, negative ones included, lands here, and closeDialog
            // receives the array rather than a single dialog.
            default -> MainActivity.closeDialog((AlertDialog[]) activity, view);
        }
    }
}
