// Stands in for another app on the TV (Robolectric has none): "Cinema Club", a streaming app whose search activity takes ACTION_SEARCH and whose suggestion provider answers the system's search from the stand-in catalogue (stubs/catalogue.json). Tests and the start install it.
package device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.BaseColumns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class SearchableAppStandIn extends ContentProvider {
    public static final String PACKAGE = "tv.example.cinemaclub";
    public static final String LABEL = "Cinema Club";
    public static final ComponentName SEARCH_ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".SearchActivity");
    public static final String AUTHORITY = PACKAGE + ".suggest";
    /** The searchable's intent: action VIEW on cinemaclub://title/<catalogue id>. */
    public static final String INTENT_DATA = "cinemaclub://title";
    /** How long each answer takes, as a slow app's would. */
    public static volatile long delayMillis;
    /** The texts the provider was asked for, in order. */
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    /**
     * Installs the app in Robolectric's package manager (its search activity with an ACTION_SEARCH
     * filter), its searchable in the search service (SearchManagerStandIn) and its provider.
     */
    public static void install(Context context) {
        delayMillis = 0;
        asked.clear();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = LABEL;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = SEARCH_ACTIVITY.getClassName();
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PACKAGE;
        provider.name = SearchableAppStandIn.class.getName();
        provider.authority = AUTHORITY;
        provider.exported = true;
        provider.applicationInfo = info.applicationInfo;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(SEARCH_ACTIVITY, new IntentFilter(Intent.ACTION_SEARCH));
        SearchManagerStandIn.searchables.put(SEARCH_ACTIVITY, searchable());
        Robolectric.buildContentProvider(SearchableAppStandIn.class).create(provider);
    }

    /**
     * The app's searchable, as its res/xml/searchable.xml would declare it: suggestions from AUTHORITY
     * with the query as selection argument, suggestion intent VIEW on INTENT_DATA, in global search.
     * SearchableInfo has no public constructor: it is read from a parcel written in its own order.
     */
    static SearchableInfo searchable() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0); // label
        SEARCH_ACTIVITY.writeToParcel(parcel, 0);
        for (int value : new int[] {0, 0, 0, 0, 1, 3, 1, 0, 0, 0}) parcel.writeInt(value); // hint .. settings description
        parcel.writeString(AUTHORITY);
        parcel.writeString(null); // path
        parcel.writeString(" ?"); // selection
        parcel.writeString(Intent.ACTION_VIEW);
        parcel.writeString(INTENT_DATA);
        parcel.writeInt(0); // threshold
        parcel.writeInt(0); // action keys
        parcel.writeString(PACKAGE);
        for (int i = 0; i < 5; i++) parcel.writeInt(0); // voice search
        parcel.setDataPosition(0);
        SearchableInfo searchable = SearchableInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return searchable;
    }

    @Override
    public boolean onCreate() { return true; }

    /**
     * search_suggest_query: the catalogue's titles with a word (3 letters or more) of the query in
     * their uk, ru or en title, that title first matched; at most the limit asked.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        asked.add(query);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        int max = limit == null ? 50 : Integer.parseInt(limit);
        MatrixCursor rows = new MatrixCursor(new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA});
        List<String> words = Arrays.asList(words(query));
        try {
            JSONArray titles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8)).getJSONArray("titles");
            for (int i = 0; i < titles.length() && rows.getCount() < max; i++) {
                JSONObject title = titles.getJSONObject(i);
                for (String language : new String[] {"uk", "ru", "en"}) {
                    String name = title.getJSONObject("title").getString(language);
                    if (Arrays.stream(words(name)).noneMatch(word -> word.length() >= 3 && words.contains(word))) continue;
                    String year = title.getString("date").substring(0, 4);
                    rows.addRow(new Object[] {title.getInt("id"), name, year + " · " + ("tv".equals(title.getString("media_type")) ? "Series" : "Film"),
                            "https://image.tmdb.org/t/p/w342" + title.getString("poster_path"), String.valueOf(title.getInt("id")), title.getString("media_type")});
                    break;
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static String[] words(String text) {
        return text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
    }

    @Override
    public String getType(Uri uri) { return SearchManager.SUGGEST_MIME_TYPE; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read only"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read only"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read only"); }
}
