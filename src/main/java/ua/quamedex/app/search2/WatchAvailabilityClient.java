/*
 * Converts search results to and from the JSON of a remote watch-availability service and posts
 * them to it. toJson serializes a SearchResult with its MovieSuggestion. fromJson rebuilds a
 * SearchResult from a response object, filling gaps from the suggestion. openPostConnection sends
 * a signed POST body. storeInCache checks its inputs and starts a BackgroundTask in mode 9 on a
 * new named thread.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

public final class WatchAvailabilityClient {
    private static final String ENDPOINT = "https://sampleco.example/tzsearch/watch-availability.php";
    private static final int READ_TIMEOUT = 20000;
    /**
     * Application context, passed to request signing.
     */
    public final Context context;

    public WatchAvailabilityClient(MainActivity mainActivity) {
        this.context = mainActivity.getApplicationContext();
    }

    /**
     * Returns null when launchIntentUri is missing or empty, or when anything throws, such as an
     * unparsable intent URI or a null suggestion. Title falls back to the movie title, subtitle to
     * the suggestion label, and query to the movie's search query and then its title. The icon
     * comes from the suggestion, and the fourth argument is always null.
     */
    public static SearchResult fromJson(SearchSuggestion searchSuggestion, JSONObject object, MovieSuggestion movieSuggestion) {
        try {
            String launchUri = object.optString("launchIntentUri", "");
            if (TextUtils.isEmpty(launchUri)) {
                return null;
            }
            return new SearchResult(searchSuggestion, firstNonEmpty(object.optString("title", ""), movieSuggestion.title), firstNonEmpty(object.optString("subtitle", ""), searchSuggestion.label), null, searchSuggestion.icon, Intent.parseUri(launchUri, 0), firstNonEmpty(object.optString("query", ""), movieSuggestion.searchQuery, movieSuggestion.title), object.optString("intentDataId", ""), object.optString("extraData", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first argument that is neither null nor empty, or an empty string when none is.
     * For example, ("", null, "Dune") gives Dune. Whitespace-only strings count as non-empty.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * A null stream, as HttpURLConnection.getErrorStream returns when there is no error body,
     * gives an empty string. Otherwise the whole stream is decoded as UTF-8 and closed on success
     * and on failure.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        String text;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            text = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable error) {
            try {
                inputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        inputStream.close();
        return text;
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Trims every string so that null fields become empty strings; put with a null value would
     * drop the key instead. query falls back to the movie's search query when the result's own
     * query is empty.
     */
    public static JSONObject toJson(SearchResult searchResult, MovieSuggestion movieSuggestion) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("packageName", trimOrEmpty(searchResult.suggestion.packageName));
        object.put("label", trimOrEmpty(searchResult.suggestion.label));
        object.put("title", trimOrEmpty(searchResult.title));
        object.put("subtitle", trimOrEmpty(searchResult.subtitle));
        String query = searchResult.query;
        if (TextUtils.isEmpty(query)) {
            query = movieSuggestion.searchQuery;
        }
        object.put("query", trimOrEmpty(query));
        // Uses the same flags as fromJson's Intent.parseUri, so the URI round-trips between the
        // two methods.
        object.put("launchIntentUri", searchResult.intent.toUri(0));
        object.put("intentDataId", trimOrEmpty(searchResult.intentDataId));
        object.put("extraData", trimOrEmpty(searchResult.extraData));
        object.put("authority", trimOrEmpty(searchResult.suggestion.authority));
        object.put("stableId", trimOrEmpty(searchResult.suggestion.getKey()));
        return object;
    }

    /**
     * Writes the whole body and closes the output, then returns the connection. The caller reads
     * the response and must disconnect it. Signing comes before getOutputStream, because request
     * properties can no longer be changed once the connection is open.
     */
    public final HttpURLConnection openPostConnection(byte[] body) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(READ_TIMEOUT);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        httpURLConnection.setRequestProperty("Accept", "application/json");
        httpURLConnection.setRequestProperty("User-Agent", "SAMPLECO-TV-Search/2.1.33-tvquick");
        // The same scope name is passed to signing and to the authorization check.
        TzDiagnosticsUtil.ensureServerAuthorized("watch-cache", ServerSession.signRequest(this.context, httpURLConnection, body, "watch-cache"));
        OutputStream outputStream = httpURLConnection.getOutputStream();
        try {
            outputStream.write(body);
        } catch (Throwable error) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        }
        outputStream.close();
        return httpURLConnection;
    }

    /**
     * Falls back to the class name when the message is null or empty. The %s format returns the
     * message unchanged.
     */
    public static String errorMessage(Exception exc) {
        String message = exc.getMessage();
        return TextUtils.isEmpty(message) ? exc.getClass().getSimpleName() : String.format(Locale.US, "%s", message);
    }

    /**
     * Returns without doing anything unless the movie, the result and the result's suggestion and
     * intent are all present. Otherwise it returns at once while the thread tz-watch-cache-store
     * runs the task.
     */
    public final void storeInCache(SearchResult searchResult, MovieSuggestion movieSuggestion) {
        if (movieSuggestion == null || searchResult == null || searchResult.suggestion == null || searchResult.intent == null) {
            return;
        }
        new Thread(new BackgroundTask(this, movieSuggestion, searchResult, 9), "tz-watch-cache-store").start();
    }

    /**
     * Gives "-" for null or empty and keeps at most the first 40 characters, so a 55-character
     * title becomes its first 40.
     */
    public static String abbreviate(String value) {
        return TextUtils.isEmpty(value) ? "-" : value.length() > 40 ? value.substring(0, 40) : value;
    }
}
