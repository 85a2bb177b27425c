package ua.quamedex.app.search2;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps' search (MainActivity.getRepository): the apps whose activity takes ACTION_SEARCH,
 * type 1 when their searchable names a suggestion provider, type 2 when they can only be opened with
 * the query; a type 1 provider is asked for its suggestions as the system's search asks it.
 */
public final class ProviderLauncher {
    public final Context context;

    public ProviderLauncher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The apps in the package manager's order, this one left out, each with its suggestion authority (no icons: no screen shows one). */
    public List<SearchSuggestion> findProviders() {
        PackageManager pm = context.getPackageManager();
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        ArrayList<SearchSuggestion> providers = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH), 0)) {
            ActivityInfo activity = info.activityInfo;
            if (activity.packageName.equals(context.getPackageName())) continue;
            ComponentName component = new ComponentName(activity.packageName, activity.name);
            SearchableInfo searchable = searchManager.getSearchableInfo(component);
            String authority = searchable == null ? null : searchable.getSuggestAuthority();
            providers.add(new SearchSuggestion(activity.packageName, String.valueOf(info.loadLabel(pm)), component, searchable,
                    authority == null ? "" : authority, null, authority == null ? 2 : 1, false, providers.size()));
        }
        return providers;
    }

    /**
     * A type 1 provider's suggestions for the query (content://authority[/path]/search_suggest_query, the
     * query as the selection argument or the last segment; wide asks for more rows), each a SearchResult
     * whose intent opens it in the app: the row's action and data, else the searchable's, the data id
     * appended to the data. A type 2 app cannot be asked: null.
     */
    public List queryProvider(SearchSuggestion provider, String query, boolean wide) {
        SearchableInfo searchable = provider.searchable;
        if (provider.type != 1 || searchable == null) return null;
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(searchable.getSuggestAuthority());
        if (searchable.getSuggestPath() != null) uri.appendEncodedPath(searchable.getSuggestPath());
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String[] args = searchable.getSuggestSelection() == null ? null : new String[] {query};
        if (args == null) uri.appendPath(query);
        uri.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, wide ? "50" : "12");
        ArrayList<SearchResult> results = new ArrayList<>();
        try (Cursor rows = context.getContentResolver().query(uri.build(), null, searchable.getSuggestSelection(), args, null)) {
            while (rows != null && rows.moveToNext()) {
                String action = WatchAvailabilityClient.firstNonEmpty(column(rows, SearchManager.SUGGEST_COLUMN_INTENT_ACTION),
                        searchable.getSuggestIntentAction(), Intent.ACTION_SEARCH);
                String data = WatchAvailabilityClient.firstNonEmpty(column(rows, SearchManager.SUGGEST_COLUMN_INTENT_DATA), searchable.getSuggestIntentData());
                String dataId = column(rows, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
                if (!data.isEmpty() && dataId != null) data = data + "/" + Uri.encode(dataId);
                String extra = column(rows, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
                Intent intent = new Intent(action).setComponent(provider.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(SearchManager.QUERY, WatchAvailabilityClient.firstNonEmpty(column(rows, SearchManager.SUGGEST_COLUMN_QUERY), query));
                if (!data.isEmpty()) intent.setData(Uri.parse(data));
                if (extra != null) intent.putExtra(SearchManager.EXTRA_DATA_KEY, extra);
                String image = column(rows, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
                results.add(new SearchResult(provider, column(rows, SearchManager.SUGGEST_COLUMN_TEXT_1), column(rows, SearchManager.SUGGEST_COLUMN_TEXT_2),
                        TextUtils.isEmpty(image) ? null : Uri.parse(image), provider.icon, intent, query, dataId, extra));
            }
        }
        return results;
    }

    public static String column(Cursor rows, String name) {
        int index = rows.getColumnIndex(name);
        return index < 0 ? null : rows.getString(index);
    }
}
