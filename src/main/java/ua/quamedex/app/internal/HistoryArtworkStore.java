package ua.quamedex.app.internal;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import ua.quamedex.app.search2.TzDiagnosticsUtil;

/** The posters (JPEG) of History's entries, a file per entry id (hex) under files/history-artwork; HistoryArtworkProvider serves them. */
public final class HistoryArtworkStore {
    /** null for anything but an entry id, e.g. "fallback.png". */
    public static File fileOf(Context ctx, String id) {
        return id == null || !id.matches("[0-9a-f]{1,16}") ? null : new File(new File(ctx.getFilesDir(), "history-artwork"), id + ".jpg");
    }

    public static boolean hasArtwork(Context ctx, String id) {
        File file = fileOf(ctx, id);
        return file != null && file.isFile();
    }

    /** The entry's poster bytes, or null when it has none. */
    public static byte[] loadArtwork(Context ctx, String id) {
        if (!hasArtwork(ctx, id)) return null;
        try (InputStream in = new FileInputStream(fileOf(ctx, id))) {
            return TzDiagnosticsUtil.readAllBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveArtwork(Context ctx, String id, byte[] jpeg) throws IOException {
        File file = fileOf(ctx, id);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
    }

    /** Only the posters of these entries stay. */
    public static void retain(Context ctx, Set<String> ids) {
        File[] files = new File(ctx.getFilesDir(), "history-artwork").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!ids.contains(file.getName().replace(".jpg", ""))) file.delete();
        }
    }
}
