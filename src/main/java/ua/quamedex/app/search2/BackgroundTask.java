/*
 * Runs network sends off the caller's thread, chosen by kind. Owner, first and second get their
 * types only from the branch that reads them: kind 9 casts them to the watch client, the
 * suggestion and the launch result. Neither branch reports back to its caller; outcomes end in the
 * diagnostic log or are discarded.
 */
package ua.quamedex.app.search2;

import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Work run on its own thread, selected by kind. Kind 8 (TzDiagnosticsUtil.recordUsage) sends one
 * usage event, {"action": first, "data": second}, to the usage endpoint; a failed send is dropped,
 * since the caller has already stamped the throttle window. Kind 9 (WatchAvailabilityClient.storeInCache)
 * tells the watch-availability cache which app opened a title (first) and how (second), so that later
 * lookups offer it; a failed store is only logged.
 */
public final class BackgroundTask implements Runnable {
    private static final String USAGE_ENDPOINT = "https://brightwave.example/tzsearch/usage.php";

    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public BackgroundTask(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                sendUsage();
                break;
            case 9:
                storeWatchLaunch();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the store request from the suggestion's identifying fields, each trimmed to empty
     * when missing, plus the device id and app version. It is posted through the client's own
     * connection setup.
     */
    private void storeWatchLaunch() {
        WatchAvailabilityClient client = (WatchAvailabilityClient) owner;
        MovieSuggestion item = (MovieSuggestion) first;
        SearchResult launch = (SearchResult) second;
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("mode", "store");
            request.put("tmdbId", WatchAvailabilityClient.trimOrEmpty(item.tmdbId));
            request.put("title", WatchAvailabilityClient.trimOrEmpty(item.title));
            request.put("originalTitle", WatchAvailabilityClient.trimOrEmpty(item.originalTitle));
            request.put("year", WatchAvailabilityClient.trimOrEmpty(item.year));
            // As the lookup (NetworkTask 12) names the media type.
            request.put("mediaType", !TextUtils.isEmpty(item.mediaType) ? item.mediaType : "series".equalsIgnoreCase(item.type) ? "tv" : "movie");
            request.put("deviceId", TzDiagnosticsUtil.stableDeviceId(client.context));
            request.put("appVersion", "2.1.33-tvquick");
            request.put("appVersionCode", 245);
            request.put("item", WatchAvailabilityClient.toJson(launch, item));
            connection = client.openPostConnection(request.toString().getBytes(StandardCharsets.UTF_8));
            int status = connection.getResponseCode();
            // A non-2xx reply's body is read from the error stream, so the text of a rejection
            // still reaches the auth check below.
            String raw = WatchAvailabilityClient.readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            // Status and body go to ServerSession, so an authentication failure on this request
            // can clear the stored session like any other request's.
            ServerSession.clearOnAuthFailure(client.context, status, raw);
            TzDiagnosticsUtil.appendDiagnosticLog(client.context, "watch_cache_store_done code=" + status + " package=" + launch.suggestion.packageName
                    + " tmdb=" + WatchAvailabilityClient.abbreviate(item.tmdbId));
        } catch (Exception e) {
            // Any failure, from building the JSON to reading the reply, ends here and is only
            // logged.
            TzDiagnosticsUtil.appendDiagnosticLog(client.context, "watch_cache_store_error message=" + WatchAvailabilityClient.errorMessage(e));
        } finally {
            // The disconnect runs on both the success and the failure path once a connection was
            // opened.
            if (connection != null) connection.disconnect();
        }
    }

    private void sendUsage() {
        try {
            JSONObject event = new JSONObject();
            event.put("action", first);
            // A null second becomes an empty object, so the event always carries a data field.
            event.put("data", second == null ? new JSONObject() : second);
            byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(USAGE_ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the known body size up front rather than buffering the
            // whole body first.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            // Reading the response code completes the exchange; the reply itself is not used.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }
}
