package ua.quamedex.app.search2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A title as an installed app offers it: the app (suggestion), the texts it shows, the intent that
 * opens the title there, and the app's own query and ids for it.
 */
public final class SearchResult {
    public final SearchSuggestion suggestion;
    public final String title;
    public final String subtitle;
    public final Uri uri;
    public final Drawable icon;
    public final Intent intent;
    public final String query;
    public final String intentDataId;
    public final String extraData;

    public SearchResult(SearchSuggestion suggestion, String title, String subtitle, Uri uri, Drawable icon, Intent intent,
            String query, String intentDataId, String extraData) {
        this.suggestion = suggestion;
        this.title = title;
        this.subtitle = subtitle;
        this.uri = uri;
        this.icon = icon;
        this.intent = intent;
        this.query = query;
        this.intentDataId = intentDataId;
        this.extraData = extraData;
    }
}
