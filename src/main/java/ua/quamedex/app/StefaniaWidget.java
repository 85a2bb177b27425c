/*
 * Builds each home-screen widget's views and wires three click targets to WidgetSearchActivity.
 * The search button and the query field open a plain text search, and the voice button opens the
 * same activity with the AI extra set. When its options change, a widget is rebuilt the same way.
 * Nothing is updated while AppAccess disallows the widget.
 */
package ua.quamedex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import ua.quamedex.app.internal.AppAccess;

public final class StefaniaWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // When access is denied, this returns before touching any widget, so each widget keeps the
        // views it showed last.
        if (!AppAccess.canShowWidget(context)) return;
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stefania_widget);
            Intent search = new Intent(context, WidgetSearchActivity.class).setAction("ua.quamedex.app.WIDGET_TEXT");
            Intent ai = new Intent(context, WidgetSearchActivity.class).setAction("ua.quamedex.app.WIDGET_AI_TEXT")
                    .putExtra("ua.quamedex.app.WIDGET_AI", true);
            // The request codes differ (0 and 1) as well as the actions. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing matching PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_search, PendingIntent.getActivity(context, 0, search, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_voice, PendingIntent.getActivity(context, 1, ai, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // This reuses request code 0 and the same search intent as widget_search, so both
            // targets resolve to one PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_query, PendingIntent.getActivity(context, 0, search, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            manager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // Only the widget whose options changed is rebuilt, through the same path as a full
        // update.
        onUpdate(context, manager, new int[]{id});
    }
}
