package ua.quamedex.app.local;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider that opens the local media file named by the "path" query parameter. */
public final class LocalMediaFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        String path = uri == null ? null : uri.getQueryParameter("path");
        if (path == null || path.trim().isEmpty()) throw new FileNotFoundException("missing path");
        File file;
        try {
            // Canonicalising resolves ".." and symbolic links, so the data-directory test compares
            // the real location, not the given spelling.
            file = new File(path).getCanonicalFile();
            // FileNotFoundException is a subclass of IOException, so this throw is caught below
            // and rethrown with the same message.
            if (isInsideAppData(file)) throw new FileNotFoundException("media file unavailable");
        } catch (IOException e) {
            throw new FileNotFoundException("media file unavailable");
        }
        // A missing path or a directory fails here, so only regular files are opened.
        if (!file.isFile()) throw new FileNotFoundException("media file unavailable");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private boolean isInsideAppData(File canonicalFile) throws IOException {
        if (getContext() == null) return false;
        String dataDir = getContext().getApplicationInfo().dataDir;
        if (dataDir == null) return false;
        String base = new File(dataDir).getCanonicalPath();
        String target = canonicalFile.getPath();
        // Appending the separator keeps sibling names apart. For example, base "/data/data/pkg"
        // matches "/data/data/pkg/files/a.mp4" but not "/data/data/pkg2/a.mp4".
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    @Override public String getType(Uri uri) { return "video/*"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read only"); }
    /**
     * Unlike insert, delete and update report zero affected rows instead of throwing.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
