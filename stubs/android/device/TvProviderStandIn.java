// Stands in for the TV's system TV provider (authority android.media.tv; Robolectric has none): channels and preview programs kept in memory, addressed as TvContract builds their URIs.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/**
 * Holds rows in memory, one TreeMap per table with one id counter shared by all tables, whereas
 * the system TV provider stores each table in SQLite with ids of its own.
 */
public final class TvProviderStandIn extends ContentProvider {
    /** Table ("channel", "preview_program") → rows by _id. */
    static final Map<String, TreeMap<Long, ContentValues>> TABLES = new ConcurrentHashMap<>();
    static long nextId;

    /** Registers the provider, empty, under TvContract.AUTHORITY. */
    public static void install() {
        TABLES.clear();
        nextId = 1;
        Robolectric.buildContentProvider(TvProviderStandIn.class).create(TvContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() { return true; }

    /** The rows a URI names: /table, /table/<id>, and for programs ?channel=<id>. */
    static synchronized List<ContentValues> rows(Uri uri) {
        TreeMap<Long, ContentValues> table = TABLES.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>());
        String channel = uri.getQueryParameter("channel");
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table.values()) {
            if (uri.getPathSegments().size() > 1 && row.getAsLong("_id") != ContentUris.parseId(uri)) continue;
            if (channel != null && !channel.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            rows.add(row);
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        if (projection != null) columns.addAll(List.of(projection));
        else for (ContentValues row : rows) columns.addAll(row.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.size()];
            int i = 0;
            for (String column : columns) values[i++] = row.get(column);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        TABLES.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>()).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) TABLES.get(uri.getPathSegments().get(0)).remove(row.getAsLong("_id"));
        return rows.size();
    }

    /**
     * Always throws, whereas the system TV provider updates the rows the URI names.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("the app updates no rows"); }

    @Override
    public String getType(Uri uri) { return null; }
}
