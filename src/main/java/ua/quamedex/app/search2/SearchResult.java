package ua.quamedex.app.search2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * One launchable search hit: the provider (suggestion) it came from, its title and subtitle, an
 * image and icon, the intent that opens it, the query that found it, and the provider's intent
 * data id and extra data.
 */
public final class SearchResult {
    public final SearchSuggestion suggestion;
    public final String title;
    public final String subtitle;
    public final Uri imageUri;
    public final Drawable icon;
    public final Intent intent;
    public final String query;
    public final String intentDataId;
    public final String extraData;

    public SearchResult(SearchSuggestion suggestion, String title, String subtitle, Uri imageUri, Drawable icon, Intent intent, String query, String intentDataId, String extraData) {
        this.suggestion = suggestion;
        this.title = title;
        this.subtitle = subtitle;
        this.imageUri = imageUri;
        this.icon = icon;
        this.intent = intent;
        this.query = query;
        this.intentDataId = intentDataId;
        this.extraData = extraData;
    }
}
