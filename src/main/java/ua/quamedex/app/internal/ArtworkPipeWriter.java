/*
 * Writes a History poster into the pipe that a content provider hands out. Stored bytes go out
 * unchanged; otherwise the raw fallback PNG is copied in. An I/O failure is logged with the URI
 * rather than thrown.
 */
package ua.quamedex.app.internal;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ua.quamedex.app.HistoryArtworkProvider;
import ua.quamedex.app.R;
import ua.quamedex.app.search2.TzDiagnosticsUtil;

/** Streams a History poster into HistoryArtworkProvider's pipe: the stored bytes, or without them the plain fallback PNG (res/raw/history_fallback.png). */
public final class ArtworkPipeWriter implements ContentProvider.PipeDataWriter<byte[]> {
    public final HistoryArtworkProvider provider;

    public ArtworkPipeWriter(HistoryArtworkProvider provider) {
        this.provider = provider;
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, byte[] artwork) {
        // Closing this stream closes the pipe's write end, which is how the reader sees the end of
        // the data. The try-with-resources closes it on every path, including the early return
        // after writing the stored bytes.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
            if (artwork != null) {
                out.write(artwork);
                return;
            }
            try (InputStream in = provider.getContext().getResources().openRawResource(R.raw.history_fallback)) {
                out.write(TzDiagnosticsUtil.readAllBytes(in));
            }
        } catch (IOException e) {
            TzDiagnosticsUtil.appendDiagnosticLog(provider.getContext(), "history_artwork_error uri=" + uri + " error=" + e.getMessage());
        }
    }
}
