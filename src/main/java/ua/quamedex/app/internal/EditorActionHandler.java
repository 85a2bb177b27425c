/*
 * Starts a query submission when a query box's keyboard reports its search action or an Enter key
 * press. Kind 1 sends it to the widget dialog; any other kind sends it to the main screen.
 */
package ua.quamedex.app.internal;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ua.quamedex.app.MainActivity;
import ua.quamedex.app.WidgetSearchActivity;

/** IME search action of a query box. Kind 0: the main screen's query; kind 1: the widget's dialog. */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final Object activity;
    public final int kind;

    public EditorActionHandler(Object activity, int kind) { this.activity = activity; this.kind = kind; }

    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the key-down half of Enter counts, so one hardware press does not submit a second
        // time through its key-up event.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
        switch (kind) {
            case 1 -> ((WidgetSearchActivity) activity).submitQuery(false);
            default -> MainActivity.submitQuery((MainActivity) activity, false);
        }
        return true;
    }
}
