/*
 * Holds one search suggestion source with display data, a mutable pin flag and position, and
 * derives a string key for it.
 */
package ua.quamedex.app.search2;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public final class SearchSuggestion {


    public final String label;
    public final ComponentName component;
    public final SearchableInfo searchable;
    public final String authority;
    public final Drawable icon;
    /**
     * Chooses the key prefix when no component is set; getKey accepts only 1 and 2.
     */
    public final int type;
    public boolean isPinned;
    public int position;
    public final String packageName;
    public String suggestionText;

    /**
     * Takes packageName first, unlike the field order; suggestionText is left null.
     */
    public SearchSuggestion(String packageName, String label, ComponentName component, SearchableInfo searchable, String authority, Drawable icon, int type, boolean isPinned, int position) {
        this.label = label;
        this.component = component;
        this.searchable = searchable;
        this.authority = authority;
        this.icon = icon;
        this.type = type;
        this.isPinned = isPinned;
        this.position = position;
        this.packageName = packageName;
    }

    /**
     * Example: type 2 with packageName "abc" gives "DIRECT_SEARCH:abc". A set component takes precedence
     * over type.
     */
    public final String getKey() {
        if (this.component != null) {
            return this.component.flattenToShortString();
        }
        String prefix;
        if (this.type == 1) {
            prefix = "SUGGEST_PROVIDER";
        } else if (this.type == 2) {
            prefix = "DIRECT_SEARCH";
        } else {
            // Without a component, any type other than 1 or 2 throws NullPointerException instead
            // of giving a key.
            throw new NullPointerException();
        }
        // A null packageName appears as the text "null".
        return prefix + ":" + this.packageName;
    }
}
