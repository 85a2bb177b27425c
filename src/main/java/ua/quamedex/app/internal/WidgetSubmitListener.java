package ua.quamedex.app.internal;

import android.view.View;

import ua.quamedex.app.WidgetSearchActivity;

/** A button of the widget's search dialog: submits the query as a title search or to the assistant. */
public final class WidgetSubmitListener implements View.OnClickListener {
    public final WidgetSearchActivity activity;
    public final boolean ai;

    public WidgetSubmitListener(WidgetSearchActivity activity, boolean ai) { this.activity = activity; this.ai = ai; }

    @Override public void onClick(View view) { activity.submitQuery(ai); }
}
