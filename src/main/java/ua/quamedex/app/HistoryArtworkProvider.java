/*
 * Serves artwork images read-only through content URIs that isArtworkUri accepts, which are either
 * "/fallback.png" or a single segment the artwork store knows. openFile and getType both load the
 * bytes for the URI's last path segment from HistoryArtworkStore. A null result maps to
 * "image/png" and any bytes map to "image/jpeg". openFile then streams the bytes, null included,
 * through a pipe written by ArtworkPipeWriter. Queries return null and every write operation
 * throws.
 */
package ua.quamedex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import ua.quamedex.app.internal.ArtworkPipeWriter;
import ua.quamedex.app.internal.HistoryArtworkStore;

public final class HistoryArtworkProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" or "rt", as is any URI that
        // fails the checks in isArtworkUri.
        if (!"r".equals(mode) || !isArtworkUri(uri)) {
            throw new FileNotFoundException("Unknown artwork");
        }
        byte[] artwork = HistoryArtworkStore.loadArtwork(getContext(), uri.getLastPathSegment());
        // Missing artwork is served as the PNG fallback
        String mimeType = artwork == null ? "image/png" : "image/jpeg";
        // openPipeHelper hands the artwork array to the ArtworkPipeWriter as its argument and
        // returns the read end of the pipe, so the caller reads while the writer fills it.
        return openPipeHelper(uri, mimeType, null, artwork, new ArtworkPipeWriter(this));
    }

    @Override
    public String getType(Uri uri) {
        if (!isArtworkUri(uri)) {
            return null;
        }
        // This loads the artwork a second time, only to choose the same MIME type that openFile
        // would choose for this URI.
        return HistoryArtworkStore.loadArtwork(getContext(), uri.getLastPathSegment()) == null ? "image/png" : "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }

    // Accepts only plain content URIs of this provider: the fallback image or a single known artwork segment
    public boolean isArtworkUri(Uri uri) {
        if (!"content".equals(uri.getScheme()) || getContext() == null) {
            return false;
        }
        // The authority must be the running package name plus ".history-artwork", for example
        // "ua.quamedex.app.history-artwork" for package "ua.quamedex.app". A URI with a query or
        // fragment is rejected even when its path is valid.
        if (!(getContext().getPackageName() + ".history-artwork").equals(uri.getAuthority())
                || uri.getQuery() != null || uri.getFragment() != null) {
            return false;
        }
        if ("/fallback.png".equals(uri.getEncodedPath())) {
            return true;
        }
        // Comparing "/" plus the decoded segment with the encoded path rejects segments with
        // percent-escapes. For example, "a%2Fb" decodes to "a/b" and no longer matches. The store
        // lookup then limits the URI to artwork that already exists.
        return uri.getPathSegments().size() == 1
                && ("/" + uri.getLastPathSegment()).equals(uri.getEncodedPath())
                && HistoryArtworkStore.hasArtwork(getContext(), uri.getLastPathSegment());
    }
}
