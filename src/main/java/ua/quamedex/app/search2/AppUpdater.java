/*
 * Checks a remote JSON version manifest, downloads the advertised APK into the app cache, and
 * hands it to the platform package installer as a full-install session for this same package.
 * fetchVersionInfo builds an UpdateInfo. downloadApk needs its apkUrl, and installApk commits the
 * downloaded file. sha256Hex hashes a file to uppercase hex. Download and install use the
 * application context captured at construction, while parsing and formatting helpers are static.
 * Each read loop also closes its streams on failure, attaching close errors as suppressed
 * exceptions before rethrowing.
 */
package ua.quamedex.app.search2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

public final class AppUpdater {
    /**
     * The file name is fixed, so each download overwrites the previous APK in the cache
     * subdirectory instead of adding new files.
     */
    private static final String LATEST_APK_FILE_NAME = "sampleco-tv-search-update.apk";
    private static final String UPDATE_CACHE_DIR = "updates";
    private static final String VERSION_ENDPOINT = "https://sampleco.example/tzsearch/version.json";
    /**
     * Taken from the activity's application context. Used for the cache directory, the package
     * manager and the install-status PendingIntent.
     */
    public final Context context;

    public AppUpdater(MainActivity mainActivity) {
        this.context = mainActivity.getApplicationContext();
    }

    /**
     * Returns the non-empty strings of the array stored under the language key. A null object, an
     * empty language, a missing key or a non-array value yields an empty list, never null. For
     * example, {"en":["Fix","",5]} with language en gives [Fix, 5]: optString turns the number
     * into text and the empty entry is dropped.
     */
    public static ArrayList<String> parseNotes(String language, JSONObject notesObject) {
        JSONArray notesArray;
        ArrayList<String> notes = new ArrayList<>();
        if (notesObject != null && !TextUtils.isEmpty(language) && (notesArray = notesObject.optJSONArray(language)) != null) {
            for (int i = 0; i < notesArray.length(); i++) {
                String note = notesArray.optString(i, "");
                if (!TextUtils.isEmpty(note)) {
                    notes.add(note);
                }
            }
        }
        return notes;
    }

    public static UpdateInfo fetchVersionInfo(String language) throws IOException, JSONException {
        // Does blocking network I/O bounded by these timeouts, so it must run off the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_ENDPOINT).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SAMPLECO-TV-Search/2.1.33-tvquick");
        UpdateInfo updateInfo;
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                // Collect the raw bytes and decode them as UTF-8 in one go
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bytes.write(buffer, 0, read);
                }
                // Malformed JSON throws JSONException, which reaches the caller after the stream
                // is closed and the connection disconnected.
                JSONObject object = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                String apkUrl = object.optString("apkUrl", "");
                // An empty URL stays empty. A link without an http or https scheme, such as
                // files/app.apk, lands beside version.json under the same path.
                if (!apkUrl.isEmpty() && !apkUrl.startsWith("http://") && !apkUrl.startsWith("https://")) {
                    // Relative links are resolved against the version endpoint
                    URL baseUrl = new URL(VERSION_ENDPOINT);
                    apkUrl = new URL(baseUrl, apkUrl).toString();
                }
                // Missing fields fall back to 0 or empty strings instead of failing, so a sparse
                // manifest still yields an UpdateInfo.
                int versionCode = object.optInt("versionCode", 0);
                String versionName = object.optString("versionName", "");
                String apkSha256 = object.optString("apkSha256", "");
                String sha256 = object.optString("sha256", "");
                // apkSha256 wins over sha256 whenever it is non-empty.
                if (!TextUtils.isEmpty(apkSha256)) {
                    sha256 = apkSha256;
                }
                // Each inner optLong is the fallback of the outer one, so the size is looked up as
                // apkSize, then size, then sizeBytes, then 0. For example, a manifest with only
                // sizeBytes 2048 gives 2048.
                long size = object.optLong("apkSize",
                        object.optLong("size", object.optLong("sizeBytes", 0L)));
                JSONObject notesObject = object.optJSONObject("notes");
                ArrayList<String> notes = parseNotes(language, notesObject);
                // Notes fall back from the requested language to uk and then en, stopping at the
                // first language with at least one non-empty note. All three can still be empty.
                if (notes.isEmpty()) {
                    notes = parseNotes("uk", notesObject);
                    if (notes.isEmpty()) {
                        notes = parseNotes("en", notesObject);
                    }
                }
                updateInfo = new UpdateInfo(versionCode, versionName, apkUrl, sha256, size, notes);
            } catch (Throwable error) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            inputStream.close();
        } finally {
            // Runs on both success and failure, after the stream has been closed.
            connection.disconnect();
        }
        return updateInfo;
    }

    /**
     * Streams the APK at updateInfo.apkUrl into the fixed cache file and returns it, with no hash
     * or size check here. Throws IllegalStateException if the cache subdirectory cannot be
     * created, and IOException on network or write failure.
     */
    public final File downloadApk(UpdateInfo updateInfo) throws IOException {
        File updateDir = new File(this.context.getCacheDir(), UPDATE_CACHE_DIR);
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new IllegalStateException("Cannot create update cache");
        }
        File apkFile = new File(updateDir, LATEST_APK_FILE_NAME);
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(updateInfo.apkUrl).openConnection();
        httpURLConnection.setConnectTimeout(10000);
        // Allows up to 60 s between reads for the APK body. The no-cache headers ask
        // intermediaries not to serve a stored copy.
        httpURLConnection.setReadTimeout(60000);
        httpURLConnection.setRequestProperty("User-Agent", "SAMPLECO-TV-Search/2.1.33-tvquick");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("Pragma", "no-cache");
        try {
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                // append=false truncates any earlier download first, so a failed transfer leaves a
                // partial file at this path rather than the previous complete one.
                FileOutputStream fileOutputStream = new FileOutputStream(apkFile, false);
                try {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable error) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                fileOutputStream.close();
            } catch (Throwable error) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            inputStream.close();
        } catch (Throwable error) {
            httpURLConnection.disconnect();
            throw error;
        }
        httpURLConnection.disconnect();
        return apkFile;
    }

    /**
     * Copies the file into a new PackageInstaller session for this app's own package name and
     * commits it. The outcome arrives asynchronously as an INSTALL_STATUS intent delivered to
     * MainActivity. If the copy fails, the session is abandoned instead of being left open.
     */
    public final void installApk(File file) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName(context.getPackageName());
        int sessionId = packageInstaller.createSession(sessionParams);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // The declared length is the file size at the moment the write stream is opened.
            OutputStream sessionOutput = session.openWrite("SAMPLECO-TV-Search", 0L, file.length());
            try {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    } else {
                        sessionOutput.write(buffer, 0, read);
                    }
                }
                // Flushes the written bytes to storage before the stream is closed and the session
                // committed.
                session.fsync(sessionOutput);
            } catch (Throwable error) {
                try {
                    sessionOutput.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            sessionOutput.close();
        } catch (Throwable error) {
            try {
                fileInputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            session.abandon();
            throw error;
        }
        fileInputStream.close();
        // Using the session id as request code gives each session its own PendingIntent under
        // FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the installer add its status extras. NEW_TASK
        // with SINGLE_TOP delivers the result to an existing MainActivity on top rather than
        // stacking a new one.
        session.commit(PendingIntent.getActivity(context, sessionId, new Intent(context, MainActivity.class).setAction("ua.quamedex.app.action.INSTALL_STATUS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        // Only releases this handle; the committed install continues in the system.
        session.close();
    }

    /**
     * Feeds the file in 64 KiB chunks into a SHA-256 digest and returns 64 uppercase hex
     * characters (32 bytes, two digits each). A missing file throws FileNotFoundException.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        InputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                } else {
                    messageDigest.update(buffer, 0, read);
                }
            }
        } catch (Throwable error) {
            try {
                fileInputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        fileInputStream.close();
        byte[] digest = messageDigest.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // A negative byte is formatted as its unsigned value, so (byte) -1 gives FF and every
            // byte takes exactly two digits.
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * Falls back to the simple class name when the message is null or empty, so new IOException()
     * gives "IOException".
     */
    public static String errorMessage(Exception exc) {
        String message = exc.getMessage();
        return TextUtils.isEmpty(message) ? exc.getClass().getSimpleName() : message;
    }

    /**
     * Null or empty gives an empty string. Otherwise line breaks become spaces and the result is
     * cut to 120 characters, so a 130-character note keeps its first 120.
     */
    public static String sanitizeNote(String note) {
        if (TextUtils.isEmpty(note)) {
            return "";
        }
        String cleaned = note.replace('\n', ' ').replace('\r', ' ');
        return cleaned.length() > 120 ? cleaned.substring(0, 120) : cleaned;
    }
}
